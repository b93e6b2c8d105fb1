/*
 * Produces Xray JSON configs as strings from a ProfileConfig. build wraps one proxy outbound with
 * inbound, DNS, routing and stats sections. buildForDelayTest reuses the same outbound with
 * booster forced off. outbound maps the protocol to its settings block and mux flag, and
 * streamSettings adds the transport and the TLS or REALITY security. Both helpers read only the
 * profile and keep no state between calls.
 */
package com.alsarix.client.parser

import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Protocol
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the Xray JSON config for a profile. The outbound tags and the stats policy match
 * AppConfig, so routing and the outbound>>>proxy>>>traffic>>>uplink/downlink counters line up.
 */
object XrayConfigBuilder {

    /**
     * Private ranges routed direct. Listed as CIDRs rather than geoip:private, so the core needs
     * no geoip.dat in its assets directory.
     */
    private val PRIVATE_IPS = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16",
        "fc00::/7", "fe80::/10", "::1/128",
    )

    /** Full config: local SOCKS inbound, proxy/direct/block outbounds, DNS, routing and stats. */
    fun build(profile: ProfileConfig, booster: Boolean = false): String = JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put("inbounds", JSONArray().put(JSONObject()
            .put("tag", "socks")
            .put("listen", AppConfig.LOOPBACK)
            .put("port", AppConfig.SOCKS_PORT)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")))))
        .put("outbounds", JSONArray()
            .put(outbound(profile, booster))
            .put(JSONObject().put("tag", AppConfig.TAG_DIRECT).put("protocol", "freedom"))
            .put(JSONObject().put("tag", AppConfig.TAG_BLOCK).put("protocol", "blackhole")))
        .put("dns", JSONObject().put("servers", JSONArray().put(AppConfig.DNS_PROXY).put(AppConfig.DNS_DIRECT)))
        .put("routing", JSONObject()
            .put("domainStrategy", "AsIs")
            .put("rules", JSONArray().put(JSONObject()
                .put("type", "field")
                .put("ip", JSONArray(PRIVATE_IPS))
                .put("outboundTag", AppConfig.TAG_DIRECT))))
        .put("stats", JSONObject())
        .put("policy", JSONObject().put("system", JSONObject()
            .put("statsOutboundUplink", true)
            .put("statsOutboundDownlink", true)))
        .toString()

    /** Only the proxy outbound (booster off) and direct, no inbounds: what a delay test needs. */
    fun buildForDelayTest(profile: ProfileConfig): String = JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put("outbounds", JSONArray()
            .put(outbound(profile, booster = false))
            .put(JSONObject().put("tag", AppConfig.TAG_DIRECT).put("protocol", "freedom")))
        .toString()

    /**
     * Always tagged with the proxy tag; in build it is listed first, ahead of the direct and block
     * outbounds.
     */
    private fun outbound(p: ProfileConfig, booster: Boolean): JSONObject {
        // The one server object is filled in by whichever branch runs: the vnext protocols add
        // users, trojan adds a password and shadowsocks adds method and password.
        val server = JSONObject().put("address", p.address).put("port", p.port)
        // The when is an exhaustive expression over Protocol, so a new enum value will not compile
        // until it gets a branch here.
        val (protocol, settings) = when (p.protocol) {
            // A blank security value falls back to "auto"; userId and alterId are passed as
            // stored.
            Protocol.VMESS -> "vmess" to JSONObject().put("vnext", JSONArray().put(server.put("users",
                JSONArray().put(JSONObject()
                    .put("id", p.userId)
                    .put("alterId", p.alterId)
                    .put("security", p.security.ifBlank { "auto" })))))
            // flow is written only when it is set, and encryption is always "none".
            Protocol.VLESS -> "vless" to JSONObject().put("vnext", JSONArray().put(server.put("users",
                JSONArray().put(JSONObject()
                    .put("id", p.userId)
                    .put("encryption", "none")
                    .apply { if (p.flow.isNotBlank()) put("flow", p.flow) }))))
            Protocol.TROJAN -> "trojan" to JSONObject().put("servers",
                JSONArray().put(server.put("password", p.password)))
            Protocol.SHADOWSOCKS -> "shadowsocks" to JSONObject().put("servers",
                JSONArray().put(server.put("method", p.method).put("password", p.password)))
        }
        // Booster switches on Xray's documented "mux" outbound option (several connections share
        // one underlying connection, up to 8 at a time). VLESS with a flow (XTLS Vision) cannot
        // be multiplexed, so mux stays off there.
        val mux = booster && !(p.protocol == Protocol.VLESS && p.flow.isNotBlank())
        return JSONObject()
            .put("tag", AppConfig.TAG_PROXY)
            .put("protocol", protocol)
            .put("settings", settings)
            .put("streamSettings", streamSettings(p))
            .put("mux", JSONObject().put("enabled", mux).apply { if (mux) put("concurrency", 8) })
    }

    /**
     * Returns a fresh object each call, holding the network name plus at most one transport block
     * and one security block.
     */
    private fun streamSettings(p: ProfileConfig): JSONObject {
        // Names are matched case-insensitively with aliases, and anything else falls back to tcp:
        // "WS" gives ws, "gun" gives grpc, "" gives tcp.
        val network = when (p.network.lowercase()) {
            "ws", "websocket" -> "ws"
            "grpc", "gun" -> "grpc"
            "http", "h2" -> "http"
            else -> "tcp"
        }
        // host may be a comma list; "a.com, ,b.com" gives [a.com, b.com], and a blank host gives
        // an empty list.
        val hosts = p.host.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val s = JSONObject().put("network", network)
        // Only the chosen network gets a settings block. tcp gets one only when headerType is
        // "http", ws sends just the first host, and http sends every host, possibly an empty
        // array.
        when (network) {
            "tcp" -> if (p.headerType == "http") s.put("tcpSettings", JSONObject().put("header", JSONObject()
                .put("type", "http")
                .put("request", JSONObject()
                    .put("path", JSONArray().put(p.path.ifBlank { "/" }))
                    .put("headers", JSONObject().apply { if (hosts.isNotEmpty()) put("Host", JSONArray(hosts)) }))))
            "ws" -> s.put("wsSettings", JSONObject()
                .put("path", p.path.ifBlank { "/" })
                .apply { if (hosts.isNotEmpty()) put("headers", JSONObject().put("Host", hosts.first())) })
            "grpc" -> s.put("grpcSettings", JSONObject().put("serviceName", p.serviceName))
            "http" -> s.put("httpSettings", JSONObject()
                .put("host", JSONArray(hosts))
                .put("path", p.path.ifBlank { "/" }))
        }
        // SNI wins; otherwise the first host is used, and with neither the server name is an empty
        // string.
        val serverName = p.sni.ifBlank { hosts.firstOrNull().orEmpty() }
        // Compared case-insensitively; any other value, including blank, gives security "none".
        when (p.tls.lowercase()) {
            "tls" -> s.put("security", "tls").put("tlsSettings", JSONObject()
                .put("serverName", serverName)
                .put("allowInsecure", p.allowInsecure)
                .apply {
                    // "h2, http/1.1" becomes ["h2","http/1.1"]; a blank value adds no alpn key.
                    val alpn = p.alpn.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    if (alpn.isNotEmpty()) put("alpn", JSONArray(alpn))
                    if (p.fingerprint.isNotBlank()) put("fingerprint", p.fingerprint)
                })
            // REALITY needs a uTLS fingerprint; "chrome" stands in when the link names none.
            "reality" -> s.put("security", "reality").put("realitySettings", JSONObject()
                .put("serverName", serverName)
                .put("fingerprint", p.fingerprint.ifBlank { "chrome" })
                .put("publicKey", p.publicKey)
                .put("shortId", p.shortId)
                .put("spiderX", p.spiderX))
            else -> s.put("security", "none")
        }
        return s
    }
}
