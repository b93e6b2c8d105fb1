/*
 * Runs ProfileRepository against SubServer and the real store. It covers subscription update and
 * removal, where the selection goes when its profile disappears, merging of ping results, and the
 * once-a-day refresh of stale subscriptions.
 */
package com.alsarix.client.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.*
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Subscription
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileRepositoryTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val srv = SubServer()
    private val prefs = app().container.preferences
    private val repo = app().container.profileRepository
    private suspend fun all() = prefs.profiles.first()
    private suspend fun names() = all().map { it.remark }
    private suspend fun id(remark: String) = all().first { it.remark == remark }.id

    @Test
    fun updateReplacesOnlyItsConfigsAndRemovalMovesTheSelection() = runBlocking {
        srv.bodies["/a"] = vless("A1")
        srv.bodies["/b"] = b64(vless("B1"), vless("B2"))
        repo.addSubscription(srv.url("/a"), "A")
        repo.addSubscription(srv.url("/b"), "B")
        repo.addManualLink(vless("M1"))
        // Subscriptions come back in the order they were added.
        val (a, b) = prefs.subscriptions.first()
        srv.bodies["/a"] = b64(vless("A2"), vless("A3"))
        assertEquals(2, repo.updateSubscription(a.id).getOrThrow())
        // A1 is gone, and the new configs go to the end, after B's and the manual link.
        assertEquals(listOf("B1", "B2", "M1", "A2", "A3"), names())
        assertEquals(listOf(2, 2), prefs.subscriptions.first().map { it.serverCount })

        repo.selectProfile(id("B2"))
        repo.removeSubscription(b.id)
        assertEquals(listOf("M1", "A2", "A3"), names())
        assertEquals(listOf("A"), prefs.subscriptions.first().map { it.name })
        // Removing the selected B2 moves the selection to the first profile left, M1; removing M1
        // next picks A2 the same way.
        assertEquals(id("M1"), prefs.selectedProfileId.first())
        repo.removeProfile(id("M1"))
        assertEquals(id("A2"), prefs.selectedProfileId.first())
        repo.removeProfile(id("A3"))
        // Removing a profile that is not selected leaves the selection alone.
        assertEquals(id("A2"), prefs.selectedProfileId.first())
    }

    @Test
    fun pingResultsAreStoredOnlyForTheMeasuredIds() = runBlocking {
        prefs.saveProfiles(listOf(ProfileConfig("x", ping = 80), ProfileConfig("y", ping = 90)))
        // The unknown id gone is ignored, and y keeps its old ping.
        repo.applyPingResults(mapOf("x" to 42, "gone" to 7))
        assertEquals(listOf("x" to 42, "y" to 90), all().map { it.id to it.ping })
    }

    @Test
    fun staleRefreshFetchesOnlySubscriptionsOlderThanADay() = runBlocking {
        val now = System.currentTimeMillis()
        srv.bodies["/old"] = vless("O1")
        srv.bodies["/new"] = vless("N1")
        // 86,400,000 ms is one day, so o is 1 ms past it while n is an hour old.
        prefs.saveSubscriptions(listOf(
            Subscription("o", url = srv.url("/old"), lastUpdated = now - 86_400_000L - 1),
            Subscription("n", url = srv.url("/new"), lastUpdated = now - 3_600_000L)))
        repo.updateStaleSubscriptions()
        // Only the stale subscription was requested.
        assertEquals(listOf("/old"), srv.hits)
        assertEquals(listOf("O1"), names())
    }
}
