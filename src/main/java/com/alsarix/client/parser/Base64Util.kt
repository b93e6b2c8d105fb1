package com.alsarix.client.parser

import android.util.Base64

/** Base64 decoder that handles both standard and URL-safe variants with or without padding. */
object Base64Util {

    fun decode(input: String): String = String(decodeBytes(input), Charsets.UTF_8)

    fun decodeBytes(input: String): ByteArray {
        if (input.isBlank()) return ByteArray(0)
        // URL-safe '-' and '_' are mapped to the standard alphabet.
        val s = input.trim().replace("\\s".toRegex(), "").replace('-', '+').replace('_', '/')
        // Restore '=' padding when one or two characters are missing.
        val padded = (4 - s.length % 4) % 4
        // A remainder of 1 can never be valid base64, so no padding is added and decoding fails.
        val withPad = if (padded in 1..2) s + "=".repeat(padded) else s
        return try {
            Base64.decode(withPad, Base64.NO_WRAP)
        } catch (e: Exception) {
            // Malformed input yields an empty array, so decode returns an empty string instead of
            // throwing.
            ByteArray(0)
        }
    }

    fun encode(input: String): String =
        Base64.encodeToString(input.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    fun looksLikeBase64(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return false
        // A config link always contains "://" — presence means not base64.
        if (t.contains("://")) return false
        val filtered = t.replace("\\s".toRegex(), "")
        return filtered.matches(Regex("^[A-Za-z0-9+/_-]+=*$"))
    }
}
