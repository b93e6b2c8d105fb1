/*
 * Drives MainActivity's Home screen end to end under Robolectric, using real loopback sockets:
 * Alpha points at a port that was freed right after being allocated, and Beta points at a socket
 * that listens but never accepts. The rules run in order. FreshStore empties the store, the seed
 * rule writes onboarding, a session, both profiles and the Alpha selection, and only then does the
 * compose rule launch the activity, so its first frame sees a logged-in user. tapConnect answers
 * the VPN consent and runs the started AlsaRixService by hand, because Robolectric only records
 * started services. VpnManager, XrayCoreManager and TProxyService hold process-wide state, so the
 * seed rule's after() resets all of them.
 */
package com.alsarix.client

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.core.AppConfig
import com.alsarix.client.core.XrayCoreManager
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.UserSession
import com.alsarix.client.data.model.VpnState
import com.alsarix.client.parser.XrayConfigBuilder
import com.alsarix.client.service.AlsaRixService
import com.alsarix.client.service.VpnManager
import com.sun.net.httpserver.HttpServer
import com.v2ray.ang.service.TProxyService
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

/** Jobs 5-9 from home: a logged-in user with two servers, Alpha (selected, closed port) and Beta (listening). */
@RunWith(AndroidJUnit4::class)
class HomeConnectionTest {
    private val lo = InetAddress.getByName("127.0.0.1")
    /**
     * Bound with a backlog of 50 and never accepted: the kernel still completes TCP handshakes
     * into the backlog, so connects to Beta succeed.
     */
    private val listening = ServerSocket(0, 50, lo)
    /**
     * Opening port 0 and closing it at once gives a port with nothing listening, so connects to
     * Alpha fail.
     */
    private val alpha = ProfileConfig(id = "a", remark = "Alpha", address = "127.0.0.1", port = ServerSocket(0).run { close(); localPort }, userId = "u1")
    private val beta = alpha.copy(id = "b", remark = "Beta", port = listening.localPort)
    private val prefs get() = app().container.preferences
    private var service: ServiceController<AlsaRixService>? = null

    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            prefs.setOnboardingSeen(true)
            prefs.saveSession(UserSession("http://127.0.0.1", "user"))
            prefs.saveProfiles(listOf(alpha, beta))
            prefs.setSelectedProfile(alpha.id)
            // runBlocking returns its last expression and before() must return Unit, hence the
            // trailing Unit.
            Unit
        }
        // Rules unwind in reverse order, so this runs after the activity has closed; the managers
        // are singletons, and a connected state left here would carry into the next test.
        override fun after() {
            service?.destroy()
            XrayCoreManager.stop()
            TProxyService.TProxyStopService()
            VpnManager.setState(VpnState.DISCONNECTED)
            VpnManager.setError(null)
            VpnManager.setActiveRemark("")
            System.clearProperty("alsarix.ipInfoUrl")
            listening.close()
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(t: String, sub: Boolean = false) =
        rule.onAllNodes(hasText(t, substring = sub)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String, sub: Boolean = false, ms: Long = 10_000) = rule.waitUntil(ms) { shown(t, sub) }
    /**
     * Reads the toggle state from the semantics of the node found by its label, so the labelled
     * node itself must carry that state.
     */
    private fun isOn(label: String) =
        rule.onNodeWithText(label).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Taps Connect, answers the consent launcher with OK and runs the service it started. */
    private fun tapConnect(): Intent {
        waitFor("Connect")
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // No consent screen appears under Robolectric; answering the pending activity-for-result
        // with RESULT_OK is what lets the app go on and start the service.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app()).nextStartedService
        // onCreate then onStartCommand with flags 0 and startId 1 play the part of the system
        // delivering the start intent.
        service = Robolectric.buildService(AlsaRixService::class.java, start).create().startCommand(0, 1)
        return start
    }
    private fun connect() = tapConnect().also { waitFor("Connected") }
    private fun deliverStop() {
        // A stop arrives as another startService call; feeding that intent to the same controller
        // with startId 2 lets the running service handle it.
        service!!.withIntent(shadowOf(app()).nextStartedService).startCommand(0, 2)
        waitFor("Disconnected")
    }

    @Test
    fun connectShowsConnectedWithDurationAndTheNotificationDisconnects() {
        // Leaves Home and comes back before connecting, so the connect flow runs on a Home screen
        // rebuilt after a tab switch.
        rule.openTab(R.string.tab_configs)
        rule.openTab(R.string.tab_home)
        val start = connect()
        assertEquals(XrayConfigBuilder.build(alpha), start.getStringExtra(AppConfig.EXTRA_CONFIG))
        assertTrue(XrayCoreManager.isRunning && TProxyService.running && TProxyService.tunFd >= 0)
        // The connect throws unless the core's SOCKS inbound is listening on loopback.
        Socket(lo, AppConfig.SOCKS_PORT).close()
        assertTrue(shown("Alpha") && shown("Duration 00:00:00"))
        waitFor("Duration 00:00:01")
        val fg = shadowOf(service!!.get())
        assertTrue(fg.lastForegroundNotification != null && !fg.isForegroundStopped)
        val nm = shadowOf(app().getSystemService(NotificationManager::class.java))
        // single fails unless exactly one notification action is titled Disconnect.
        val action = nm.getNotification(AppConfig.NOTIFICATION_ID).actions.single { it.title == "Disconnect" }
        // Sending the action's PendingIntent produces the started-service intent that deliverStop
        // passes to the service.
        action.actionIntent.send()
        deliverStop()
        assertTrue(!XrayCoreManager.isRunning && !TProxyService.running && fg.isForegroundStopped && fg.isStoppedBySelf)
    }

    @Test
    fun aConfigTheCoreRefusesEndsInErrorWithItsMessage() {
        // Holding the SOCKS port makes the core's inbound bind fail; use releases it once the
        // error text has shown.
        ServerSocket(AppConfig.SOCKS_PORT, 1, lo).use {
            tapConnect()
            waitFor("Error: Xray core failed to start (check the server config)")
        }
    }

    @Test
    fun trafficThroughTheSocksInboundShowsOnHomeAndDisconnectRecordsTheSession() {
        connect()
        // The echo thread accepts one client and copies everything back until the client closes.
        ServerSocket(0, 1, lo).use { echo ->
            thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
            Socket(lo, AppConfig.SOCKS_PORT).use { s ->
                val out = s.getOutputStream()
                val inp = DataInputStream(s.getInputStream())
                // SOCKS5 greeting: version 5, one method, no authentication; the 2-byte reply
                // names the chosen method.
                out.write(byteArrayOf(5, 1, 0)); inp.readFully(ByteArray(2))
                out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
                inp.readFully(ByteArray(10))
                out.write(ByteArray(30_000)); inp.readFully(ByteArray(30_000))
            }
        }
        waitFor("KB/s", sub = true, ms = 5_000)
        // The totals must equal the 30,000-byte payload in each direction.
        rule.waitUntil(5_000) { VpnManager.traffic.value.run { uploadTotal == 30_000L && downloadTotal == 30_000L } }
        // 30,000 / 1024 = 29.297, shown as 29.3 KB, once for the upload total and once for the
        // download total, hence two nodes.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("29.3 KB")).fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("Disconnect").performClick()
        deliverStop()
        // The session record lands asynchronously after the stop, so this polls until it appears.
        rule.waitUntil(5_000) { runBlocking { prefs.sessions.first() }.isNotEmpty() }
        val record = runBlocking { prefs.sessions.first() }.single()
        assertEquals(listOf(30_000L, 30_000L, "Alpha"), listOf(record.uploadBytes, record.downloadBytes, record.remark))
        assertTrue(record.startEpoch in 1..record.endEpoch)
    }

    @Test
    fun refreshShowsExitIpAndIspThroughTheInboundWhileConnected() {
        var n = 0
        val http = HttpServer.create(InetSocketAddress(lo, 0), 0)
        // Each request returns the next address, .1 then .2, so seeing .2 proves a second lookup
        // took place.
        http.createContext("/") { ex ->
            val body = """{"ip":"203.0.113.${++n}","connection":{"isp":"Test ISP"}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.start()
        System.setProperty("alsarix.ipInfoUrl", "http://127.0.0.1:${http.address.port}/")
        try {
            rule.onNodeWithContentDescription("Refresh IP").performScrollTo().performClick()
            waitFor("203.0.113.1")
            assertTrue(shown("Test ISP"))
            connect()
            rule.onNodeWithContentDescription("Refresh IP").performScrollTo().performClick()
            waitFor("203.0.113.2")
            // Upload above zero shows the second lookup went through the SOCKS inbound.
            rule.waitUntil(5_000) { VpnManager.traffic.value.uploadTotal > 0 }
        } finally { http.stop(0) }
    }

    @Test
    fun pingShowsTheSelectedServersDelayOrTimeout() {
        rule.onNodeWithText("Ping").performScrollTo().performClick()
        // Nothing listens on Alpha's port, so its ping ends in Timeout.
        waitFor("Timeout")
        // Changing only the stored selection is enough, because Home follows the store.
        runBlocking { prefs.setSelectedProfile(beta.id) }
        waitFor("Beta")
        rule.onNodeWithText("Ping").performScrollTo().performClick()
        waitFor(" ms", sub = true)
    }

    @Test
    fun togglesAreStoredBoosterShapesTheConfigAndKillSwitchDropsTheTunnel() {
        rule.waitUntil(5_000) { isOn("Smart") }
        // One click each turns Smart off and turns Kill switch and Booster on.
        listOf("Smart", "Kill switch", "Booster").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        // Recreating the activity proves the three states are read back from the store.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { !isOn("Smart") && isOn("Kill switch") && isOn("Booster") }
        assertEquals(listOf(false, true, true), runBlocking { listOf(prefs.smartConnect.first(), prefs.killSwitch.first(), prefs.booster.first()) })
        assertEquals(XrayConfigBuilder.build(alpha, booster = true), connect().getStringExtra(AppConfig.EXTRA_CONFIG))
        val svc = service!!.get()
        val cm = shadowOf(svc.getSystemService(ConnectivityManager::class.java))
        // Waits until the service has the kill switch on and has registered its network callbacks.
        rule.waitUntil(5_000) { svc.killSwitchEnabled && cm.networkCallbacks.isNotEmpty() }
        val net = ShadowNetwork.newInstance(7)
        cm.networkCallbacks.forEach { it.onAvailable(net); it.onLost(net) }
        // Idles the main looper with its clock 1.6 s ahead, so delayed work due in that window
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        waitFor("Disconnected")
        assertTrue(!XrayCoreManager.isRunning)
    }

    @Test
    fun smartConnectSwitchesToTheServerThatAnswersAfterTwoWeakChecks() {
        connect()
        // Checks against Alpha fail, so the service must move to Beta; up to 70 s is allowed.
        rule.waitUntil(70_000) { VpnManager.activeRemark.value == "Beta" && shown("Beta") }
        assertEquals(beta.id, runBlocking { prefs.selectedProfileId.first() })
        assertTrue(XrayCoreManager.isRunning && VpnManager.state.value == VpnState.CONNECTED)
    }

    @Test
    fun aSmartSwitchWhoseCoreFailsToStartLeavesNoConnectedTunnelWithoutCore() {
        connect()
        val end = System.currentTimeMillis() + 70_000
        // Busy-waits until the core stops, which marks the switch as under way; check fails after
        // 70 s. The port grab below retries up to 200 times, 1 ms apart, because the port can stay
        // taken for a moment after the stop, and firstNotNullOf throws if every try fails.
        while (XrayCoreManager.isRunning) { check(System.currentTimeMillis() < end); Thread.sleep(1) }
        // The switch stopped the old core; holding its SOCKS port makes every start refuse.
        (1..200).firstNotNullOf { Thread.sleep(1); runCatching { ServerSocket(AppConfig.SOCKS_PORT, 1, lo) }.getOrNull() }.use {
            // A lambda argument resolves to the top-level waitFor, which idles the main looper
            // between polls.
            waitFor { VpnManager.state.value == VpnState.DISCONNECTED }
        }
        // The failed switch must leave the stored selection on Alpha.
        assertEquals(alpha.id, runBlocking { prefs.selectedProfileId.first() })
    }
}
