/*
 * Feeds ConfigParser single links in each scheme and whole subscription bodies, then checks the
 * fields and profiles that come out. SubscriptionFetcher's header parser is checked on its own.
 * Each Shadowsocks link uses a different encoding of the same kind of data.
 */
package com.alsarix.client

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.data.model.Protocol
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.data.remote.SubscriptionFetcher
import com.alsarix.client.parser.ConfigParser
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubscriptionParsingTest {
    @get:Rule(order = 0) val store = FreshStore()

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private val vless = "vless://uid-1@v.example:8443?type=grpc&serviceName=svc&security=reality&sni=s.example" +
        "&fp=chrome&pbk=PUB&sid=ab&flow=xtls-rprx-vision#My%20VLESS"
    /**
     * VMess carries its fields as base64-encoded JSON.
     */
    private val vmess = "vmess://" + b64("""{"ps":"VM","add":"m.example","port":"10086","id":"uid-2","aid":"0",""" +
        """"net":"ws","host":"h.example","path":"/ws","tls":"tls","sni":"s.example"}""")
    /**
     * With no port given the parser must default to 443; %40 decodes to @ while + stays a plus.
     */
    private val trojan = "trojan://pa%40s+s@t.example?security=tls&sni=s.example&type=ws&path=%2Fp&allowInsecure=1#T"
    /**
     * Only method:password is base64; host and port stay plain.
     */
    private val ssSip002 = "ss://" + b64("aes-256-gcm:pw") + "@ss.example:8388#S1"
    /**
     * Method, password, host and port are all inside the base64.
     */
    private val ssLegacy = "ss://" + b64("aes-128-gcm:pw3@1.2.3.4:8390") + "#S2"
    /**
     * Plain userinfo with percent escapes that decode to a+b/c=; the plugin query is not asserted.
     */
    private val ssPlain = "ss://2022-blake3-aes-128-gcm:a%2Bb%2Fc%3D@ss.example:8389/?plugin=obfs-local%3Bobfs%3Dhttp#S3"

    @Test
    fun eachSchemeGivesItsFields() {
        // Kotlin list destructuring stops at component5, so the sixth link is parsed separately.
        val (v, m, t, s1, s2) = listOf(vless, vmess, trojan, ssSip002, ssLegacy).map { ConfigParser.parseLink(it)!! }
        val s3 = ConfigParser.parseLink(ssPlain)!!
        assertEquals(listOf(Protocol.VLESS, "My VLESS", "v.example", 8443, "uid-1", "grpc", "svc", "reality", "s.example", "chrome", "PUB", "ab", "xtls-rprx-vision"),
            listOf(v.protocol, v.remark, v.address, v.port, v.userId, v.network, v.serviceName, v.tls, v.sni, v.fingerprint, v.publicKey, v.shortId, v.flow))
        assertEquals(listOf(Protocol.VMESS, "VM", "m.example", 10086, "uid-2", "ws", "h.example", "/ws", "tls", "s.example"),
            listOf(m.protocol, m.remark, m.address, m.port, m.userId, m.network, m.host, m.path, m.tls, m.sni))
        assertEquals(listOf(Protocol.TROJAN, "T", "t.example", 443, "pa@s+s", "ws", "/p", "tls", true),
            listOf(t.protocol, t.remark, t.address, t.port, t.password, t.network, t.path, t.tls, t.allowInsecure))
        assertEquals(listOf(Protocol.SHADOWSOCKS, "S1", "ss.example", 8388, "aes-256-gcm", "pw"),
            listOf(s1.protocol, s1.remark, s1.address, s1.port, s1.method, s1.password))
        assertEquals(listOf("S2", "1.2.3.4", 8390, "aes-128-gcm", "pw3"), listOf(s2.remark, s2.address, s2.port, s2.method, s2.password))
        assertEquals(listOf("S3", "ss.example", 8389, "2022-blake3-aes-128-gcm", "a+b/c="), listOf(s3.remark, s3.address, s3.port, s3.method, s3.password))
    }

    @Test
    fun plainAndBase64BodiesDropBadLines() {
        // Only the first and last lines are valid links; the broken vmess, a web URL and plain
        // text are dropped.
        val plain = listOf(vless, "vmess://not-base64!", "http://example.com/page", "just text", trojan).joinToString("\n")
        assertEquals(listOf("My VLESS", "T"), ConfigParser.parseSubscription(plain, "sub-1").map { it.remark })
        // The URL-safe alphabet without padding and CRLF line ends must still decode.
        val urlSafeBody = Base64.getUrlEncoder().withoutPadding().encodeToString("$vmess\r\n$ssLegacy\n".toByteArray())
        val parsed = ConfigParser.parseSubscription(urlSafeBody, "sub-2")
        assertEquals(listOf("VM" to "sub-2", "S2" to "sub-2"), parsed.map { it.remark to it.subscriptionId })
    }

    @Test
    fun subscriptionUserinfoHeader() {
        assertEquals(SubscriptionUserInfo(1, 2, 3, 4), SubscriptionFetcher.parseUserInfo("upload=1; download=2; total=3; expire=4"))
        // Keys match regardless of case and stray spaces, 2048.0 becomes 2048, and a missing
        // upload or an unparsable expire becomes 0.
        assertEquals(SubscriptionUserInfo(0, 2048, 3, 0), SubscriptionFetcher.parseUserInfo("total=3 ;DOWNLOAD=2048.0;expire=x"))
        // Null input, blank input or input with no known key all give null.
        listOf(null, " ", "foo=1; bar").forEach { assertNull(SubscriptionFetcher.parseUserInfo(it)) }
    }
}
