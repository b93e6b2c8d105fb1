/*
 * Shared helpers for the UI tests: a rule that leaves the store logged in, a one-shot store read,
 * a polling wait that keeps the main looper running, and navigation steps for the drawer and the
 * bottom bar. MainActivity only shows its screens once the store has answered. For that reason
 * every navigation helper waits for its target before clicking.
 */
package com.alsarix.client

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.alsarix.client.data.local.AppPreferences
import com.alsarix.client.data.model.UserSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Onboarding seen and a stored session, so MainActivity opens the main scaffold; the exit-IP lookup
 * goes to a closed port of this machine. Order it after FreshStore and before the activity rule.
 */
class LoggedIn : ExternalResource() {
    override fun before() {
        System.setProperty("alsarix.ipInfoUrl", "http://127.0.0.1:1/")
        // Blocks until both writes land, so an activity launched by a later rule reads them.
        runBlocking {
            app().container.preferences.run { setOnboardingSeen(true); saveSession(UserSession("http://127.0.0.1:1", "user")) }
        }
    }

    override fun after() { System.clearProperty("alsarix.ipInfoUrl") }
}

/** The stored value now. */
fun <T> stored(read: AppPreferences.() -> Flow<T>): T = runBlocking { app().container.preferences.read().first() }

/** Polls [done], idling the main looper in between; fails after 10 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Robolectric's paused main looper runs posted tasks only when idled, so without this,
        // results posted to the main thread would never arrive while the test thread polls.
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives background threads time to progress before the next check.
        Thread.sleep(10)
    }
}

/** Waits until MainActivity shows what [matcher] finds, e.g. once the store has answered. */
fun ComposeTestRule.await(matcher: SemanticsMatcher) = waitFor { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

private val menu = hasContentDescription("") and hasClickAction()

/** Waits for the main scaffold. */
fun ComposeTestRule.awaitScaffold() = await(menu)

/** The app bar's menu button opens the drawer. */
fun ComposeTestRule.openDrawer() {
    awaitScaffold()
    onNode(menu).performClick()
}

/** Waits for the bottom bar and taps the tab labelled [label]. */
fun ComposeTestRule.openTab(label: Int) = (hasText(app().getString(label)) and isSelectable()).let {
    // Requiring isSelectable picks the bottom-bar tab over any other node with the same label.
    await(it)
    onNode(it).performClick()
}

/** A drawer card or button by its label. */
fun ComposeTestRule.drawerItem(label: Int) = onNode(hasText(app().getString(label)) and hasClickAction())

/** Opens the drawer and taps the item labelled [label]. */
fun ComposeTestRule.fromDrawer(label: Int) {
    openDrawer()
    // Scrolls first, since the item may sit outside the visible part of the drawer.
    drawerItem(label).performScrollTo().performClick()
}
