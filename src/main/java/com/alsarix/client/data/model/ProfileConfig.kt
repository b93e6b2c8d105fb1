package com.alsarix.client.data.model

import java.util.UUID

/**
 * A parsed profile (server configuration). All transport/security fields are
 * optional flat columns.
 */
data class ProfileConfig(
    val id: String = UUID.randomUUID().toString(),
    val remark: String = "",
    val protocol: Protocol = Protocol.VLESS,
    val address: String = "",
    val port: Int = 443,
    // vless / vmess
    val userId: String = "",          // uuid
    // shadowsocks / trojan
    val password: String = "",
    val method: String = "",          // ss cipher
    // vmess
    val alterId: Int = 0,
    val security: String = "auto",
    // vless
    val flow: String = "",            // e.g. xtls-rprx-vision
    // transport
    val network: String = "tcp",
    val headerType: String = "none",
    val host: String = "",            // ws host / http host
    val path: String = "",            // ws path
    val serviceName: String = "",
    // tls / reality
    val tls: String = "",
    val sni: String = "",
    val alpn: String = "",
    val fingerprint: String = "",
    val publicKey: String = "",       // reality
    val shortId: String = "",         // reality
    val spiderX: String = "",         // reality
    val allowInsecure: Boolean = false,
    // bookkeeping
    val subscriptionId: String? = null,
    val rawLink: String = "",
    val ping: Int = PING_UNKNOWN
) {
    /**
     * A blank or whitespace-only remark falls back to address and port, so an unnamed profile on
     * the default port shows as its address followed by ":443".
     */
    val displayName: String
        get() = if (remark.isBlank()) "$address:$port" else remark

    /**
     * Negative sentinels for ping, kept distinct so an untested profile is not reported as failed;
     * new profiles start at PING_UNKNOWN.
     */
    companion object {
        const val PING_UNKNOWN = -1
        const val PING_FAILED = -2
    }
}
