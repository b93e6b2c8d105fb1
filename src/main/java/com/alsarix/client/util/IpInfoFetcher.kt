/*
 * Asks an IP-information service which public address and provider the traffic exits from, going
 * either directly or through the app's local SOCKS inbound. A single OkHttpClient is built once,
 * and the proxied variant is derived from it on each call. The whole lookup runs on the IO
 * dispatcher inside runCatching, so any error becomes null.
 */
package com.alsarix.client.util

import com.alsarix.client.core.AppConfig
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Looks up the exit IP and its ISP. */
object IpInfoFetcher {

    /**
     * isp is empty when the answer has no connection.isp field.
     */
    data class IpInfo(val ip: String, val isp: String)

    /** One client for every lookup; the proxied one shares its pool and threads. */
    private val direct = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The app is left out of its own VPN, so while [connected] the lookup goes through the local
     * SOCKS inbound. The URL can be pointed elsewhere with the system property
     * "alsarix.ipInfoUrl". Null on any failure, a non-2xx answer or a blank ip.
     */
    suspend fun fetch(connected: Boolean): IpInfo? = withContext(Dispatchers.IO) {
        /**
         * runCatching also covers JSON parsing and the early null return, so callers only ever see
         * an IpInfo or null.
         */
        runCatching {
            val url = System.getProperty("alsarix.ipInfoUrl") ?: AppConfig.IP_INFO_URL
            // newBuilder shares the connection pool and dispatcher of direct, so deriving a
            // proxied client on each call stays cheap.
            val client = if (!connected) direct else direct.newBuilder()
                .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(AppConfig.LOOPBACK, AppConfig.SOCKS_PORT)))
                .build()
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A missing body becomes an empty string, which JSONObject rejects by throwing;
                // runCatching catches that.
                val json = JSONObject(resp.body?.string().orEmpty())
                // optString returns an empty string when ip is absent, and the blank check turns
                // that into null.
                val ip = json.optString("ip")
                if (ip.isBlank()) null
                else IpInfo(ip, json.optJSONObject("connection")?.optString("isp").orEmpty())
            }
        }.getOrNull()
    }
}
