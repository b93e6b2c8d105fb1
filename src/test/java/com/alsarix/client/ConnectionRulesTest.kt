/*
 * Exercises the connection pipeline under Robolectric. It covers the JSON that XrayConfigBuilder
 * writes for each protocol and transport, the tags and inbound it shares with AppConfig, and how
 * VpnManager tracks the connected time. It also covers DelayTester's TCP fallback and
 * AlsaRixService ending in an error on bad configs. VpnManager keeps its state outside the test
 * instances, so tests that change it put it back before returning. Two helpers walk dotted JSON
 * paths and poll a condition with a timeout.
 */
package com.alsarix.client

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.core.AppConfig
import com.alsarix.client.core.XrayCoreManager
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Protocol
import com.alsarix.client.data.model.TrafficStats
import com.alsarix.client.data.model.VpnState
import com.alsarix.client.parser.XrayConfigBuilder
import com.alsarix.client.ping.DelayTester
import com.alsarix.client.service.AlsaRixService
import com.alsarix.client.service.VpnManager
import com.v2ray.ang.service.TProxyService
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The core stand-in with its delay test failing, so only the TCP fallback can answer. */
@Implements(Libv2ray::class)
class NoRealDelay {
    companion object {
        @JvmStatic @Implementation
        fun measureOutboundDelay(config: String, url: String): Long = -1
    }
}

@RunWith(AndroidJUnit4::class)
class ConnectionRulesTest {
    @get:Rule(order = 0) val store = FreshStore()

    /**
     * Walks a dotted path, reading numeric segments as array indexes. For example,
     * "outbounds.0.tag" is get("outbounds"), then element 0, then get("tag"). A missing key or a
     * wrong type throws.
     */
    private fun Any.at(path: String): Any = path.split('.').fold(this) { o, k -> if (o is JSONArray) o.get(k.toInt()) else (o as JSONObject).get(k) }
    /**
     * Polls every 20 ms and fails with an IllegalStateException from check once 5 seconds pass
     * without the condition holding.
     */
    private fun until(c: () -> Boolean) { val end = System.currentTimeMillis() + 5_000; while (!c()) { check(System.currentTimeMillis() < end); Thread.sleep(20) } }

    @Test
    fun eachProtocolAndTransportReachesTheProxyOutboundAndBoosterSetsMux() {
        // host holds two names. The expectations use only the first, both as the ws Host header
        // and as the TLS serverName, and expect the alpn string split and trimmed.
        val vmess = ProfileConfig(protocol = Protocol.VMESS, address = "v.example", port = 8443, userId = "id1", alterId = 2,
            security = "aes-128-gcm", network = "ws", host = "h1.example,h2.example", path = "/ws", tls = "tls",
            alpn = "h2, http/1.1", fingerprint = "firefox", allowInsecure = true)
        // No fingerprint is given, and the spec expects chrome in realitySettings.
        val vless = ProfileConfig(protocol = Protocol.VLESS, userId = "id2", flow = "xtls-rprx-vision", network = "grpc",
            serviceName = "svc", tls = "reality", sni = "sni.example", publicKey = "pk", shortId = "ab", spiderX = "/x")
        // With no network set, trojan is expected on tcp, and headerType http turns path and host
        // into one-element arrays.
        val trojan = ProfileConfig(protocol = Protocol.TROJAN, address = "t.example", password = "pw", headerType = "http", host = "t.example", path = "/p")
        // Network h2 is expected to come out as http with httpSettings.
        val ss = ProfileConfig(protocol = Protocol.SHADOWSOCKS, method = "aes-256-gcm", password = "sspw", network = "h2", host = "s.example", path = "/h")
        // Each triple holds a profile, the booster flag and a space-separated list of path=value
        // pairs, and only the listed paths are checked. The single booster-on case expects mux
        // enabled with concurrency 8.
        val cases = listOf(
            Triple(vmess, true, "protocol=vmess settings.vnext.0.address=v.example settings.vnext.0.port=8443 settings.vnext.0.users.0.id=id1 " +
                "settings.vnext.0.users.0.alterId=2 settings.vnext.0.users.0.security=aes-128-gcm streamSettings.network=ws " +
                "streamSettings.wsSettings.path=/ws streamSettings.wsSettings.headers.Host=h1.example streamSettings.security=tls " +
                "streamSettings.tlsSettings.serverName=h1.example streamSettings.tlsSettings.alpn=[\"h2\",\"http\\/1.1\"] " +
                "streamSettings.tlsSettings.fingerprint=firefox streamSettings.tlsSettings.allowInsecure=true mux.enabled=true mux.concurrency=8"),
            Triple(vmess, false, "mux.enabled=false"),
            Triple(vless, true, "protocol=vless settings.vnext.0.users.0.id=id2 settings.vnext.0.users.0.encryption=none " +
                "settings.vnext.0.users.0.flow=xtls-rprx-vision streamSettings.network=grpc streamSettings.grpcSettings.serviceName=svc " +
                "streamSettings.security=reality streamSettings.realitySettings.serverName=sni.example streamSettings.realitySettings.fingerprint=chrome " +
                "streamSettings.realitySettings.publicKey=pk streamSettings.realitySettings.shortId=ab streamSettings.realitySettings.spiderX=/x mux.enabled=false"),
            Triple(trojan, false, "protocol=trojan settings.servers.0.address=t.example settings.servers.0.password=pw streamSettings.network=tcp " +
                "streamSettings.tcpSettings.header.type=http streamSettings.tcpSettings.header.request.path=[\"\\/p\"] " +
                "streamSettings.tcpSettings.header.request.headers.Host=[\"t.example\"] streamSettings.security=none"),
            Triple(ss, false, "protocol=shadowsocks settings.servers.0.method=aes-256-gcm settings.servers.0.password=sspw " +
                "streamSettings.network=http streamSettings.httpSettings.host=[\"s.example\"] streamSettings.httpSettings.path=/h"),
        )
        for ((profile, booster, spec) in cases) {
            val proxy = JSONObject(XrayConfigBuilder.build(profile, booster)).at("outbounds.0")
            // The pair itself is the failure message. Values are compared as strings, so arrays
            // appear in compact JSON, where Android's org.json writes a slash as \/.
            for (kv in spec.split(' ')) assertEquals(kv, kv.substringAfter('='), proxy.at(kv.substringBefore('=')).toString())
        }
    }

    @Test
    fun tagsInboundAndCountersAreThoseAppConfigNames() {
        // Built from a default ProfileConfig, since only the fixed parts of the config are
        // checked.
        val cfg = JSONObject(XrayConfigBuilder.build(ProfileConfig()))
        // Outbound order matters: index 0 is the proxy, followed by direct, then block.
        assertEquals(listOf(AppConfig.TAG_PROXY, AppConfig.TAG_DIRECT, AppConfig.TAG_BLOCK), (0..2).map { cfg.at("outbounds.$it.tag") })
        // This inbound is the SOCKS listener that IpInfoFetcher routes through when connected.
        assertEquals(listOf("socks", AppConfig.LOOPBACK, AppConfig.SOCKS_PORT), listOf("protocol", "listen", "port").map { cfg.at("inbounds.0.$it") })
        // The policy turns on Xray's per-outbound uplink and downlink counters.
        assertEquals(listOf(true, true), listOf("Uplink", "Downlink").map { cfg.at("policy.system.statsOutbound$it") })
        assertTrue(cfg.has("stats"))
        val delay = JSONObject(XrayConfigBuilder.buildForDelayTest(ProfileConfig()))
        // The delay-test config has no inbounds and still puts the proxy outbound first.
        assertEquals(listOf(false, AppConfig.TAG_PROXY), listOf(delay.has("inbounds"), delay.at("outbounds.0.tag")))
    }

    @Test
    fun connectedSinceIsKeptOnARepeatedConnectedAndResetOnErrorAndDisconnected() {
        // Both ending states are tried in turn, each starting again from CONNECTED.
        for (end in listOf(VpnState.ERROR, VpnState.DISCONNECTED)) {
            VpnManager.setState(VpnState.CONNECTED)
            val since = VpnManager.connectedSince.value
            VpnManager.setTraffic(TrafficStats(5, 6, 1, 1))
            // The pause ensures a fresh timestamp would differ if the repeated CONNECTED reset it.
            Thread.sleep(5)
            VpnManager.setState(VpnState.CONNECTED)
            assertTrue(since > 0 && since == VpnManager.connectedSince.value)
            VpnManager.setState(end)
            // Leaving the connected state zeroes connectedSince and empties the traffic counters.
            assertEquals(0L to TrafficStats(), VpnManager.connectedSince.value to VpnManager.traffic.value)
        }
    }

    @Test
    @Config(shadows = [NoRealDelay::class], instrumentedPackages = ["libv2ray"])
    fun pingAllFallsBackToTcpAndGivesMinusTwoWhenBothFail() = runBlocking {
        // The open ServerSocket provides a reachable port.
        ServerSocket(0).use { srv ->
            val up = ProfileConfig(id = "up", address = "127.0.0.1", port = srv.localPort)
            // This port was bound and then closed, so connecting to it is refused.
            val down = up.copy(id = "down", port = ServerSocket(0).run { close(); localPort })
            // With the shadow installed, the real delay test returns -1, so any positive result
            // from pingAll must come from the TCP fallback.
            assertEquals(-1, DelayTester.realDelay(up))
            repeat(3) { // a loopback connect often takes under 1 ms
                val got = HashMap<String, Int>()
                // Writes to the HashMap go through synchronized, so concurrent callbacks cannot
                // corrupt it.
                DelayTester.pingAll(listOf(up, down)) { id, ms -> synchronized(got) { got[id] = ms } }
                // -2 marks a profile for which both the real delay and the TCP connect failed, and
                // the map in the message shows what was reported.
                assertTrue("$got", got["up"]!! > 0 && got["down"] == -2)
            }
        }
    }

    @Test
    fun serviceEndsInErrorOnAnEmptyConfigAndOnOneTheCoreRefuses() {
        // An empty string and an empty JSON object each have their own expected lastError text.
        for ((cfg, msg) in listOf("" to "Empty configuration", "{}" to "Xray core failed to start (check the server config)")) {
            val start = Intent(app(), AlsaRixService::class.java).setAction(AppConfig.ACTION_START).putExtra(AppConfig.EXTRA_CONFIG, cfg)
            // create, then startCommand, runs the service's start path with the ACTION_START
            // intent carrying the config.
            val service = Robolectric.buildService(AlsaRixService::class.java, start).create().startCommand(0, 1)
            // The failure is reported asynchronously, so the test polls until the state becomes
            // ERROR.
            until { VpnManager.state.value == VpnState.ERROR }
            assertEquals(msg, VpnManager.lastError.value)
            // After the failure, the service has stopped itself, and neither the Xray core nor
            // TProxyService is left running.
            assertTrue(shadowOf(service.get()).isStoppedBySelf && !XrayCoreManager.isRunning && !TProxyService.running)
            service.destroy()
            // Destroying the service and setting VpnManager back to DISCONNECTED lets the next
            // config start from the disconnected state.
            VpnManager.setState(VpnState.DISCONNECTED)
        }
        // Clears the stored error so later tests do not see it.
        VpnManager.setError(null)
    }
}
