/*
 * Exercises the configs tab against the real preferences and profile repository. Profiles and
 * subscriptions are seeded directly, the screen is driven through the test rule, and results are
 * read back from the store once the UI has gone idle. Ping tests use loopback sockets, one
 * listening and one closed. The auto-ping test moves time forward on the paused main looper.
 * Clipboard and QR imports feed links through the system clipboard and through a scanner result
 * delivered to the activity.
 */
package com.alsarix.client.ui.servers

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.*
import com.alsarix.client.R
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Subscription
import com.google.zxing.client.android.Intents
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class ConfigsScreenTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val login = LoggedIn()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val prefs = app().container.preferences
    private val repo = app().container.profileRepository
    private val loopback = InetAddress.getByName("127.0.0.1")

    private fun s(id: Int) = rule.activity.getString(id)
    /**
     * Waits for Compose to go idle first, so UI work from the last action settles before the
     * blocking read.
     */
    private fun <T> now(read: suspend () -> T): T = rule.waitForIdle().let { runBlocking { read() } }
    private fun profiles() = now { prefs.profiles.first() }
    private fun selected() = now { prefs.selectedProfileId.first() }
    private fun tab(id: Int) = rule.openTab(id)
    private fun waitText(t: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches a button with that description inside the row whose text matches, so each row's own
     * button is chosen.
     */
    private fun rowButton(desc: Int, row: String) = rule.onNode(hasContentDescription(s(desc)) and hasAnyAncestor(hasText(row)))
    private fun clip() = rule.activity.getSystemService(ClipboardManager::class.java)

    @Test
    fun groupsBySubscriptionThenSelectAndDelete() {
        runBlocking {
            prefs.saveSubscriptions(listOf(Subscription("s1", "Sub One"), Subscription("s2", "Empty Sub")))
            // B1 points at a subscription that does not exist, so it is listed in the manual
            // group.
            prefs.saveProfiles(listOf(ProfileConfig("a", "A1", subscriptionId = "s1"), ProfileConfig("b", "B1", subscriptionId = "gone")))
            repo.addManualLink(vless("M1"))
        }
        tab(R.string.tab_configs)
        waitText("M1")
        // A subscription without profiles gets no header.
        rule.onNodeWithText("Empty Sub").assertDoesNotExist()
        val tops = listOf("Sub One", "A1", s(R.string.group_manual), "B1", "M1")
            .map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Required top-to-bottom order: Sub One, A1, the manual header, B1, M1.
        assertEquals(tops.sorted(), tops)

        rule.onNodeWithText("B1").performClick()
        // Tapping a row selects it; the home tab then shows B1 and not A1.
        rule.waitUntil(5000) { selected() == "b" }
        tab(R.string.tab_home)
        waitText("B1")
        rule.onNodeWithText("A1").assertDoesNotExist()
        tab(R.string.tab_configs)
        rowButton(R.string.delete, "B1").performClick()
        // Deleting the selected profile moves the selection to the remaining first profile, a.
        rule.waitUntil(5000) { selected() == "a" }
        assertEquals(listOf("A1", "M1"), profiles().map { it.remark })
    }

    @Test
    fun pingAllShowsAndStoresDelayOrFailure() {
        val up = ServerSocket(0, 50, loopback)
        // A port opened and closed at once, so connecting to it fails.
        val closed = ServerSocket(0, 50, loopback).run { close(); localPort }
        runBlocking { repo.addManualLink(vless("Up", up.localPort)); repo.addManualLink(vless("Down", closed)) }
        tab(R.string.tab_configs)
        waitText("Down")
        rule.onNodeWithText(s(R.string.ping_all)).performClick()
        // Pinging is finished once no profile still holds PING_UNKNOWN.
        rule.waitUntil(10_000) { profiles().none { it.ping == ProfileConfig.PING_UNKNOWN } }
        // Profiles keep insertion order, so the first is Up and the second is Down.
        val (u, d) = profiles()
        up.close()
        assertTrue(u.ping > 0)
        assertEquals(ProfileConfig.PING_FAILED, d.ping)
        rule.onNode(hasText("${u.ping} ms") and hasText("Up")).assertExists()
        rule.onNode(hasText(s(R.string.ping_timeout)) and hasText("Down")).assertExists()
    }

    @Test
    fun autoPingPingsOnEnableThenEveryStoredMinutes() {
        val srv = ServerSocket(0, 50, loopback)
        val pings = AtomicInteger()
        // Counts each accepted connection. The loop ends when srv.close() makes accept throw, and
        // runCatching absorbs that.
        thread(isDaemon = true) { runCatching { while (true) srv.accept().close().also { pings.incrementAndGet() } } }
        runBlocking { repo.addManualLink(vless("Up", srv.localPort)) }
        tab(R.string.tab_configs)
        // One press of + brings the interval to 6 min.
        rule.onNodeWithContentDescription("+").performClick()
        waitText("6 min")
        // Turning auto-ping on pings at once, before any interval passes.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5000) { profiles()[0].ping > 0 }
        assertEquals(true to 6, now { prefs.autoPing.first() to prefs.autoPingMinutes.first() })
        val looper = shadowOf(Looper.getMainLooper())
        // Three of the six minutes pass before the row click writes to the store.
        looper.idleFor(Duration.ofMinutes(3))
        rule.onNodeWithText("Up").performClick() // a store write must not restart the interval

        // Five minutes have now passed in total. The interval counted from enabling has not ended,
        // so only the first ping may exist; the sleep gives the server thread time to count a
        // stray one.
        looper.idleFor(Duration.ofMinutes(2))
        Thread.sleep(500)
        assertEquals(1, pings.get())
        // The sixth minute completes the interval and triggers the second ping.
        looper.idleFor(Duration.ofMinutes(1))
        waitFor { pings.get() == 2 } // idles the main looper, where the tick resumes after reading the store
        srv.close()
    }

    @Test
    fun addsFromClipboardAndQrScan() {
        tab(R.string.tab_configs)
        rule.onNodeWithContentDescription(s(R.string.paste_clipboard)).performClick()
        // With an empty clipboard, the screen shows a no-text message and adds nothing.
        rule.onNodeWithText("متنی پیدا نشد").assertExists()
        clip().setPrimaryClip(ClipData.newPlainText("", vless("Clip")))
        rule.onNodeWithContentDescription(s(R.string.paste_clipboard)).performClick()
        waitText("Clip")
        rule.onNodeWithContentDescription(s(R.string.scan_qr)).performClick()
        val activity = shadowOf(rule.activity)
        // Answers the scanner activity that was launched for a result, with the scanned link as
        // its RESULT extra.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, vless("Scanned")))
        waitText("Scanned")
        assertEquals(listOf("Clip", "Scanned"), profiles().map { it.remark })
    }

    @Test
    fun shareShowsTheLinkAsQrOrNoLinkText() {
        // NoLink is saved as a profile with only a remark, so it has no link to share.
        runBlocking { repo.addManualLink(vless("Linked")); prefs.saveProfiles(profiles() + ProfileConfig(remark = "NoLink")) }
        tab(R.string.tab_configs)
        waitText("NoLink")
        rowButton(R.string.share, "Linked").performClick()
        rule.onNodeWithContentDescription("QR").assertExists()
        // The dialog's copy button puts the profile's link on the clipboard.
        rule.onNodeWithText("کپی").performClick()
        assertEquals(vless("Linked"), clip().primaryClip!!.getItemAt(0).text)
        rowButton(R.string.share, "NoLink").performClick()
        // Without a link, sharing shows a toast instead of the QR dialog.
        assertEquals(s(R.string.no_share_link), ShadowToast.getTextOfLatestToast())
    }
}
