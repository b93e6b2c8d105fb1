/*
 * Turns subscription bodies and single proxy links into ProfileConfig values. parseSubscription
 * decodes a body that looks like base64 through Base64Util, splits it into lines and passes each
 * link line to parseLink. parseLink picks one of three private parsers by scheme. Links that throw
 * or return null are dropped. The parsers share parseQuery, percentDecode and urlDecode, and no
 * state is kept between calls.
 */
package com.alsarix.client.parser

import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Protocol
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * Parses subscriptions / single config links into [ProfileConfig] objects.
 *
 * Supported schemes: vmess://, vless://, trojan://, ss://
 * The whole body may be base64 (standard V2Ray/Xray subscription format) or
 * a plain list of newline-separated links.
 */
object ConfigParser {

    /** Parse a subscription body (possibly base64-encoded) into a list of profiles. */
    fun parseSubscription(body: String, subscriptionId: String? = null): List<ProfileConfig> {
        val text = body.trim()
        // A blank or whitespace-only body yields an empty list before any decoding is tried.
        if (text.isEmpty()) return emptyList()

        // looksLikeBase64 rejects text containing "://", so a plain link list skips decoding; a
        // failed decode gives an empty string rather than an exception.
        val decoded = if (Base64Util.looksLikeBase64(text)) Base64Util.decode(text) else text
        // If the decoded text holds no "://", for example a body that only resembled base64, the
        // original text is split instead.
        val lines = (if (decoded.contains("://")) decoded else text).lineSequence()

        // Lines without "://" are skipped, and runCatching keeps one malformed link from aborting
        // the rest; the output keeps the input order.
        return lines.map { it.trim() }
            .filter { it.isNotEmpty() && it.contains("://") }
            .mapNotNull { link -> runCatching { parseLink(link, subscriptionId) }.getOrNull() }
            .toList()
    }

    /** Parse a single config link. Returns null if the scheme is unsupported or malformed. */
    fun parseLink(link: String, subscriptionId: String? = null): ProfileConfig? {
        val trimmed = link.trim()
        // Scheme matching ignores case, and any other scheme returns null.
        return when {
            trimmed.startsWith("vmess://", true) -> parseVmess(trimmed, subscriptionId)
            trimmed.startsWith("vless://", true) -> parseVlessOrTrojan(trimmed, Protocol.VLESS, subscriptionId)
            trimmed.startsWith("trojan://", true) -> parseVlessOrTrojan(trimmed, Protocol.TROJAN, subscriptionId)
            trimmed.startsWith("ss://", true) -> parseShadowsocks(trimmed, subscriptionId)
            else -> null
        }
    }

    // ---- vmess:// — JSON in base64 ----

    private fun parseVmess(link: String, subId: String?): ProfileConfig? {
        // Anything after '#' is cut off before decoding; the remark comes from the JSON "ps"
        // field, falling back to "add".
        val raw = link.substringAfter("vmess://").substringBefore("#")
        val json = Base64Util.decode(raw)
        // Base64Util.decode returns an empty string on bad input, so the blank check also catches
        // undecodable payloads.
        if (json.isBlank() || !json.trimStart().startsWith("{")) return null
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null

        // optString falls back only when a key is absent, so ifBlank also covers a key present
        // with an empty value.
        val network = o.optString("net", "tcp").ifBlank { "tcp" }
        val tls = o.optString("tls", "").let { if (it == "none") "" else it }
        // Numeric fields are stored as strings here: "port":"8443" gives 8443, while a missing or
        // non-numeric port gives 443, and a bad "aid" gives 0.
        return ProfileConfig(
            remark = o.optString("ps").ifBlank { o.optString("add") },
            protocol = Protocol.VMESS,
            address = o.optString("add"),
            port = o.optString("port").toIntOrNull() ?: 443,
            userId = o.optString("id"),
            alterId = o.optString("aid", "0").toIntOrNull() ?: 0,
            security = o.optString("scy", "auto").ifBlank { "auto" },
            network = network,
            headerType = o.optString("type", "none").ifBlank { "none" },
            host = o.optString("host"),
            path = o.optString("path").ifBlank {
                if (network == "grpc") o.optString("path") else ""
            },
            serviceName = if (network == "grpc") o.optString("path") else "",
            tls = tls,
            sni = o.optString("sni"),
            alpn = o.optString("alpn"),
            fingerprint = o.optString("fp"),
            subscriptionId = subId,
            rawLink = link,
        )
    }

    // ---- vless:// and trojan:// — standard URL form ----

    private fun parseVlessOrTrojan(link: String, proto: Protocol, subId: String?): ProfileConfig? {
        // The text is split at the first '#', and the remark is URL-decoded, so "My%20Node"
        // becomes "My Node".
        val hashIndex = link.indexOf('#')
        val remark = if (hashIndex >= 0) urlDecode(link.substring(hashIndex + 1)) else ""
        val core = if (hashIndex >= 0) link.substring(0, hashIndex) else link

        val uri = runCatching { URI(core) }.getOrNull() ?: return null
        // URI.host is null when the authority cannot be read as host and port, and such links are
        // rejected.
        val address = uri.host ?: return null
        // URI.port is -1 when no port is written, which falls back to 443.
        val port = if (uri.port > 0) uri.port else 443
        // User info stays percent-encoded in rawUserInfo, so it is decoded here; a '+' in it is
        // kept.
        val identity = percentDecode(uri.rawUserInfo ?: "")

        val params = parseQuery(uri.rawQuery)
        // Returns the value of the first key present, in the order given, or "" when none is
        // present.
        fun p(vararg keys: String): String =
            keys.firstNotNullOfOrNull { k -> params[k] } ?: ""

        val network = p("type").ifBlank { "tcp" }
        // A security value of "none" is stored as an empty tls string, matching the vmess branch.
        val tls = p("security").let { if (it == "none") "" else it }

        // The decoded user info becomes userId for VLESS and password for Trojan, and a missing
        // remark becomes "host:port".
        return ProfileConfig(
            remark = remark.ifBlank { "$address:$port" },
            protocol = proto,
            address = address,
            port = port,
            userId = if (proto == Protocol.VLESS) identity else "",
            password = if (proto == Protocol.TROJAN) identity else "",
            flow = p("flow"),
            network = network,
            headerType = p("headerType").ifBlank { "none" },
            host = p("host"),
            path = p("path"),
            serviceName = p("serviceName"),
            tls = tls,
            sni = p("sni"),
            alpn = p("alpn"),
            fingerprint = p("fp"),
            publicKey = p("pbk"),
            shortId = p("sid"),
            spiderX = p("spx"),
            allowInsecure = p("allowInsecure", "insecure") == "1",
            subscriptionId = subId,
            rawLink = link,
        )
    }

    // ---- ss:// — two known encodings ----

    private fun parseShadowsocks(link: String, subId: String?): ProfileConfig? {
        val hashIndex = link.indexOf('#')
        val remark = if (hashIndex >= 0) urlDecode(link.substring(hashIndex + 1)) else ""
        val core = if (hashIndex >= 0) link.substring(0, hashIndex) else link
        // The query after '?' is dropped, so plugin options are not kept.
        var body = core.substringAfter("ss://").substringBefore("?")

        var method = ""
        var password = ""
        var address = ""
        var port = 0

        // An '@' in the body selects the SIP002 form; otherwise the whole body is treated as
        // legacy base64.
        if (body.contains("@")) {
            // SIP002: base64(method:password)@host:port  OR  method:password@host:port
            val userPart = body.substringBeforeLast("@")
            // A '/' after the port (before the plugin query) is not part of the port.
            val serverPart = body.substringAfterLast("@").substringBefore("/")
            // The base64 alphabet has no ':', so a colon means the credentials are already plain,
            // percent-encoded text.
            val credentials = if (userPart.contains(":")) percentDecode(userPart) else Base64Util.decode(userPart)
            // Credentials split at the first ':', so "aes-256-gcm:pa:ss" gives method
            // "aes-256-gcm" and password "pa:ss".
            method = credentials.substringBefore(":")
            password = credentials.substringAfter(":")
            address = serverPart.substringBeforeLast(":")
            port = serverPart.substringAfterLast(":").toIntOrNull() ?: return null
        } else {
            // Legacy: base64(method:password@host:port)
            val decoded = Base64Util.decode(body)
            // The decoded text splits at its first '@' into credentials and server.
            val userPart = decoded.substringBefore("@")
            val serverPart = decoded.substringAfter("@")
            method = userPart.substringBefore(":")
            password = userPart.substringAfter(":")
            address = serverPart.substringBeforeLast(":")
            port = serverPart.substringAfterLast(":").toIntOrNull() ?: return null
        }
        // Both encodings must yield a host and a method; the password may be empty.
        if (address.isBlank() || method.isBlank()) return null

        return ProfileConfig(
            remark = remark.ifBlank { "$address:$port" },
            protocol = Protocol.SHADOWSOCKS,
            address = address,
            port = port,
            password = password,
            method = method,
            network = "tcp",
            subscriptionId = subId,
            rawLink = link,
        )
    }

    /**
     * Produces a key-to-value map from the raw query string.
     */
    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split("&").mapNotNull { pair ->
            val idx = pair.indexOf('=')
            // Pairs with no '=' or an empty key are skipped; with repeated keys, toMap keeps the
            // last value.
            if (idx <= 0) null
            else pair.substring(0, idx).let(::urlDecode) to pair.substring(idx + 1).let(::urlDecode)
        }.toMap()
    }

    /** Percent-decodes [s] like [urlDecode], but keeps a '+' as it is. */
    private fun percentDecode(s: String): String = urlDecode(s.replace("+", "%2B"))

    /**
     * URLDecoder turns '+' into a space and throws on malformed escapes such as "%zz", in which
     * case the input is returned unchanged.
     */
    private fun urlDecode(s: String): String = runCatching {
        URLDecoder.decode(s, "UTF-8")
    }.getOrDefault(s)
}
