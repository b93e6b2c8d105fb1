/*
 * Serves subscription bodies over HTTP on a free loopback port for repository tests. A test fills
 * bodies and may set userInfo, then reads hits to see which paths were fetched, including those
 * that got a 404.
 */
package com.alsarix.client

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.rules.ExternalResource

fun vless(name: String, port: Int = 443) = "vless://u@127.0.0.1:$port?security=none#$name"
fun b64(vararg links: String): String = Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray())

/** Subscriptions served on 127.0.0.1: path -> body (404 when absent), the paths asked, an optional userinfo header. */
class SubServer : ExternalResource() {
    // Concurrent collections and a volatile field, because the handler runs on server threads
    // while the test reads and writes them.
    val bodies = ConcurrentHashMap<String, String>()
    val hits = CopyOnWriteArrayList<String>()
    @Volatile var userInfo: String? = null
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    fun url(path: String) = "http://127.0.0.1:${http.address.port}$path"

    override fun before() {
        http.createContext("/") { ex ->
            hits += ex.requestURI.path
            val body = bodies[ex.requestURI.path]?.toByteArray()
            userInfo?.let { ex.responseHeaders.add("subscription-userinfo", it) }
            // A length of -1 sends no body, which is the 404 case.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(ex.responseBody::write)
            ex.close()
        }
        http.start()
    }

    override fun after() = http.stop(0)
}
