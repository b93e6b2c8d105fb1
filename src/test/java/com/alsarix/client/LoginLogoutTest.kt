/*
 * Logs a user past onboarding in through the login form, first with subscription links and then
 * with a panel account, and logs them out again, against a local panel server loaded from a users
 * file. Rule order matters. The store is emptied, the onboarding flag and lookup URL are set, and
 * only then does MainActivity start, so it opens on the login screen. Store contents are read back
 * after each flow to check what login and logout persisted.
 */
package com.alsarix.client

import PanelServer
import android.app.Activity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.local.AppPreferences
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.data.model.VpnState
import com.alsarix.client.service.AlsaRixService
import com.alsarix.client.service.VpnManager
import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A new user past onboarding logs in with a subscription link or a panel account, and logs out. */
@RunWith(AndroidJUnit4::class)
class LoginLogoutTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val onboarded = object : ExternalResource() {
        override fun before() = runBlocking {
            // base is a property initialised when the test instance is built, so the server is
            // already up when this rule runs.
            System.setProperty("alsarix.ipInfoUrl", "$base/ip")
            app().container.preferences.setOnboardingSeen(true); Unit
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val server = PanelServer.start(0, Path.of("stubs/server/users.properties"))
    private val base = "http://127.0.0.1:${server.address.port}"
    private val prefs get() = app().container.preferences
    /**
     * Upload, download, total and expire in that order, as the parseUserInfo test shows;
     * 1,073,741,824 + 3,221,225,472 = 4,294,967,296 bytes is the Used 4.0 GB on screen.
     */
    private val alice = SubscriptionUserInfo(1073741824, 3221225472, 10737418240, 4102444800)

    @After fun stopServer() { server.stop(0); System.clearProperty("alsarix.ipInfoUrl") }

    /**
     * Finds the field by its text-input action plus label and clears it first, so text from an
     * earlier attempt does not pile up.
     */
    private fun type(label: String, text: String) = await(label).let {
        rule.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(text) }
    }

    private fun logIn() = rule.onNodeWithText("Log in").performScrollTo().performClick()

    private fun await(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun <T> read(block: suspend () -> T) = runBlocking { block() }

    @Test
    fun subscriptionLinkLogsIn() {
        // Two lines, neither of them a supported config link.
        server.createContext("/junk") { ex ->
            val body = "hello://world\nnot a link".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        // A port freed at once, so fetching from it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        // Each bad link must leave the form up with its error; for the refused port the message
        // only has to contain host and port.
        listOf(
            "ftp://127.0.0.1/sub" to "Enter a valid subscription URL (http/https)",
            "$base/junk" to "No servers found in this subscription link",
            "http://127.0.0.1:$closed/sub" to "127.0.0.1:$closed",
        ).forEach { (link, error) -> type("Subscription link", link); logIn(); await(error, substring = true) }

        type("Subscription link", "$base/sub/alice"); logIn()
        await("Alice VLESS")
        rule.onNodeWithText("Used 4.0 GB").assertExists()
        // The session is stored first, so the main screen shows before the last write, the selection.
        waitFor { read { prefs.selectedProfileId.first() } != null }
        val sub = read { prefs.subscriptions.first() }.single()
        // With no name typed, the subscription is named after the link's host.
        assertEquals(listOf("127.0.0.1", "$base/sub/alice", 3, alice), listOf(sub.name, sub.url, sub.serverCount, sub.userInfo))
        val profiles = read { prefs.profiles.first() }
        // Profiles keep the order of the subscription body, and the first one becomes the
        // selection.
        assertEquals(listOf("Alice VLESS", "Stand-in VMess", "Alice SS"), profiles.map { it.remark })
        assertEquals(profiles[0].id, read { prefs.selectedProfileId.first() })
    }

    @Test
    fun panelAccountLogsIn() {
        await("Panel"); rule.onNodeWithText("Panel").performClick()
        // An empty panel URL fails the scheme check before any request.
        logIn(); await("Enter a valid panel URL (http/https)")
        type("Panel URL", base); type("Username", "alice"); type("Password", "wrong"); logIn()
        // A wrong password surfaces the server's HTTP status in the error.
        await("HTTP 401", substring = true)

        type("Password", "alice-pass"); logIn()
        await("Alice VLESS")
        rule.onNodeWithText("Used 4.0 GB").assertExists()
        val session = read { app().container.authRepository.session.first() }!!
        // The subscription URL is derived from the panel base as /sub/alice.
        assertEquals(listOf(base, "alice", "$base/sub/alice"), listOf(session.panelUrl, session.username, session.subscriptionUrl))
        assertTrue(session.token.isNotBlank())
        assertEquals(alice, read { prefs.subscriptions.first() }.single().userInfo)
        assertEquals(3, read { prefs.profiles.first() }.size)
    }

    @Test
    fun panelUserWithoutSubscriptionGetsItsLinks() {
        // Logs in through the repository directly, with no UI involved.
        read { app().container.authRepository.loginWithMarzban(base, "bob", "bob-pass").getOrThrow() }
        assertEquals(listOf("Bob Trojan", "Bob SS"), read { prefs.profiles.first() }.map { it.remark })
        val sub = read { prefs.subscriptions.first() }.single()
        // With no subscription URL, the stored subscription takes the username as its name, has an
        // empty URL and counts the user's two links.
        assertEquals(listOf("bob", "", 2), listOf(sub.name, sub.url, sub.serverCount))
        assertEquals(SubscriptionUserInfo(0, 524288000, 0, 0), sub.userInfo)
        assertNull(read { app().container.authRepository.session.first() }!!.subscriptionUrl)
    }

    @Test
    fun logOutWhileConnectedFromConfigs() {
        type("Subscription link", "$base/sub/alice"); type("Name (optional)", "Work"); logIn()
        await("Alice VLESS")
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(AlsaRixService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1)
        await("Connected")
        // hasClickAction picks the bottom-bar tab rather than other text reading Configs.
        rule.onNode(hasText("Configs") and hasClickAction()).performClick()
        await("Work")
        // Logging out while connected also sends the service a stop.
        rule.onNodeWithText("Log out").performClick()
        await("Welcome")
        rule.onNodeWithText("Log in").assertIsEnabled()

        val stop = shadowOf(app()).nextStartedService
        assertEquals(AppConfig.ACTION_STOP, stop.action)
        // Hands that stop to the running service, then destroys it.
        service.withIntent(stop).startCommand(0, 2).destroy()
        assertEquals(VpnState.DISCONNECTED, VpnManager.state.value)
        // The stopping service writes its session record through appScope.
        runBlocking { app().appScope.coroutineContext.job.children.forEach { it.join() } }
        // After logout the whole store holds only the onboarding flag.
        assertEquals(mapOf(Pair(AppPreferences.Keys.ONBOARDING_SEEN, true)), read { prefs.dataStore.data.first() }.asMap())
    }
}
