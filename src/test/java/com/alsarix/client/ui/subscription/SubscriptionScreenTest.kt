/*
 * Drives the subscriptions tab against a local HTTP server rule; srv serves response bodies by
 * path, plus a user-info value, and records each requested path in hits. Subscriptions and single
 * links are added through the add dialog, the clipboard and a scanner result sent to the activity.
 * Refresh, share and delete act on a subscription's row, and stored profiles are read back once
 * the UI is idle. The auto-update test seeds a day-old subscription to check that opening the tab
 * refreshes it only while the stored switch is on.
 */
package com.alsarix.client.ui.subscription

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.*
import com.alsarix.client.R
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.util.Formatters
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class SubscriptionScreenTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val login = LoggedIn()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 3) val srv = SubServer()
    private val prefs = app().container.preferences

    private fun <T> now(read: suspend () -> T): T = rule.waitForIdle().let { runBlocking { read() } }
    private fun names() = now { prefs.profiles.first().map { it.remark } }
    private fun waitText(t: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun clip() = rule.activity.getSystemService(ClipboardManager::class.java)
    private fun openSubs() = rule.openTab(R.string.tab_subs)
    /**
     * Matches a row button by its content description, next to the subscription's name.
     */
    private fun rowButton(desc: String, sub: String) = rule.onNode(hasContentDescription(desc) and hasAnySibling(hasText(sub)))
    private fun paste(text: String) {
        clip().setPrimaryClip(ClipData.newPlainText("", text))
        rule.onNodeWithContentDescription("افزودن از کلیپ‌بورد").performClick()
    }
    private fun scan(text: String) {
        rule.onNodeWithContentDescription("اسکن QR").performClick()
        val activity = shadowOf(rule.activity)
        // Returns the text to the activity as the result of the scanner it just launched.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
    }
    private fun addInDialog(vararg fields: String, confirm: String) {
        // The add button is the Button without a content description that sits beside the scan
        // icon. Fields are typed in the order the dialog lists them, and the confirm button is
        // picked by its text among clickable nodes.
        rule.onNode(hasAnySibling(hasContentDescription("اسکن QR")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
            and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        fields.forEachIndexed { i, f -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(f) }
        rule.onNode(hasText(confirm) and hasClickAction()).performClick()
    }

    @Test
    fun addByUrlOrLinkThenShareRefreshAndDelete() {
        // Expiry in seconds, thirty days ahead.
        val expire = System.currentTimeMillis() / 1000 + 86_400 * 30
        srv.bodies["/a"] = b64(vless("A1"), vless("A2"))
        srv.bodies["/b"] = vless("B1")
        // 512 MiB up plus 512 MiB down out of a 4 GiB total shows as Used 1.0 GB of 4.0 GB and a
        // progress of 0.25.
        srv.userInfo = "upload=536870912; download=536870912; total=4294967296; expire=$expire"
        openSubs()
        // A URL with a name imports the two links in the base64 body as one subscription.
        addInDialog(srv.url("/a"), "Alpha", confirm = "افزودن")
        waitText("Added 2 server(s)")
        rowButton("بروزرسانی", "Alpha").assertExists()
        rule.onNodeWithText("2 سرور").assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.25f, 0f..1f))).assertExists()
        rule.onNodeWithText("Used 1.0 GB").assertExists()
        rule.onNodeWithText("of 4.0 GB").assertExists()
        rule.onNodeWithText("Expires ${Formatters.expiry(expire)}").assertExists()
        // A single link entered in the same dialog, with a different confirm label, adds one
        // config.
        addInDialog(vless("Solo"), confirm = "افزودن کانفیگ")
        waitText("Config added")
        // A pasted subscription URL is fetched too; its plain-text body yields one server.
        paste(srv.url("/b"))
        waitText("Added 1 server(s)")
        assertEquals(listOf("A1", "A2", "Solo", "B1"), names())

        rowButton("اشتراک با QR", "Alpha").performClick()
        rule.onNodeWithContentDescription("QR").assertExists()
        rule.onNodeWithText("کپی").performClick()
        // Sharing a subscription copies its URL, not its links.
        assertEquals(srv.url("/a"), clip().primaryClip!!.getItemAt(0).text)

        // On refresh, Alpha's old profiles are replaced and the new one is appended after the
        // others.
        srv.bodies["/a"] = vless("A3")
        rowButton("بروزرسانی", "Alpha").performClick()
        waitText("Updated — 1 server(s)")
        assertEquals(listOf("Solo", "B1", "A3"), names())
        rowButton("حذف", "Alpha").performClick()
        // Deleting the subscription also removes its profiles.
        rule.waitUntil(5000) { names() == listOf("Solo", "B1") }
        rule.onNodeWithText("Alpha").assertDoesNotExist()
    }

    @Test
    fun scanAddsTheLinkAndFailuresShowAsMessages() {
        openSubs()
        scan(vless("Scanned"))
        waitText("Config added")
        // A blank clipboard counts as having no text.
        paste(" ")
        waitText("متنی پیدا نشد")
        paste(srv.url("/missing"))
        // An HTTP error and an invalid scanned link each show as a message and add nothing.
        waitText("Failed: HTTP 404")
        scan("vless://")
        waitText("Failed: Unrecognised or invalid config link")
        assertEquals(listOf("Scanned"), names())
    }

    @Test
    fun autoUpdateSwitchIsStoredAndRefreshesStaleSubscriptions() {
        val day = 86_400_000L
        // Last updated one day and one millisecond ago, just past a day old.
        val stale = Subscription("o", "Old", srv.url("/old"), lastUpdated = System.currentTimeMillis() - day - 1)
        fun seed() = runBlocking {
            prefs.saveSubscriptions(listOf(stale))
            prefs.saveProfiles(listOf(ProfileConfig(remark = "O1", subscriptionId = "o")))
        }
        srv.bodies["/old"] = b64(vless("O2"), vless("O3"))
        seed()
        // On by default: opening the tab fetches the stale subscription once and renews it.
        openSubs()
        // Waits until lastUpdated has been renewed to about now, more than a day after the stale
        // value.
        rule.waitUntil(5000) { now { prefs.subscriptions.first() }.single().lastUpdated > stale.lastUpdated + day }
        // Gives the screen about half a second to make any extra fetch before hits is checked.
        repeat(20) { Thread.sleep(25); rule.waitForIdle() }
        assertEquals(listOf("/old"), srv.hits)
        assertEquals(listOf("O2", "O3"), names())

        // The switch starts on; turning it off is stored as false.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        rule.waitUntil(5000) { now { prefs.autoUpdateSubs.first() } == false }
        // Reseeding brings back the stale state; with the switch off, showing it must not fetch.
        seed()
        srv.hits.clear()
        waitText("Old")
        assertEquals(0, srv.hits.size)
        // Turning the switch back on refreshes the stale subscription straight away.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5000) { names() == listOf("O2", "O3") }
        assertEquals(true, now { prefs.autoUpdateSubs.first() })
        waitText("2 سرور")
    }
}
