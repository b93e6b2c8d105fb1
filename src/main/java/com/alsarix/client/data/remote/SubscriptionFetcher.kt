/*
 * Downloads a subscription with OkHttp and turns it into a FetchResult. The body goes to
 * ConfigParser.parseSubscription, and the subscription-userinfo header goes to parseUserInfo.
 * Everything runs on the IO dispatcher inside runCatching, so callers get a Result instead of an
 * exception.
 */
package com.alsarix.client.data.remote

import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.parser.ConfigParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Profiles of one subscription download, plus its quota header when the server sent one. */
data class FetchResult(val profiles: List<ProfileConfig>, val userInfo: SubscriptionUserInfo?)

/** Downloads a subscription body over HTTP and parses it into profiles. */
class SubscriptionFetcher(private val client: OkHttpClient = OkHttpClient()) {

    /**
     * GET [url] on the IO dispatcher. Non-2xx answers and network errors come back as a failure;
     * the profiles carry [subscriptionId].
     */
    suspend fun fetch(url: String, subscriptionId: String?): Result<FetchResult> =
        withContext(Dispatchers.IO) {
            // Exceptions thrown by the parser are caught as well, so a malformed body also comes
            // back as a failure.
            runCatching {
                val request = Request.Builder().url(url).get().build()
                // use closes the response on every path, including the IOException thrown for a
                // non-2xx code.
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    // A missing body becomes an empty string, which is still handed to the parser.
                    val body = resp.body?.string().orEmpty()
                    FetchResult(
                        profiles = ConfigParser.parseSubscription(body, subscriptionId),
                        userInfo = parseUserInfo(resp.header("subscription-userinfo")),
                    )
                }
            }
        }

    companion object {
        /**
         * Parses "upload=1; download=2; total=3; expire=4" (any order, spaces optional); missing
         * or unreadable keys stay 0. Null when there is no header or no known key in it.
         */
        fun parseUserInfo(header: String?): SubscriptionUserInfo? {
            if (header.isNullOrBlank()) return null
            val values = header.split(';').mapNotNull { part ->
                val idx = part.indexOf('=')
                // idx <= 0 drops parts with no '=' and parts with an empty key, such as "=5"; keys
                // are lowercased, so "Upload" counts as upload.
                if (idx <= 0) null
                else part.substring(0, idx).trim().lowercase() to part.substring(idx + 1).trim()
            }.toMap()
            fun num(key: String): Long =
                values[key]?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
            // A header with only unknown keys, such as "foo=1", returns null instead of an
            // all-zero record.
            if (listOf("upload", "download", "total", "expire").none { it in values }) return null
            return SubscriptionUserInfo(
                upload = num("upload"),
                download = num("download"),
                total = num("total"),
                expire = num("expire"),
            )
        }
    }
}
