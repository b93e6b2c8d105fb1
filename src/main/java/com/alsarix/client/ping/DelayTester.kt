package com.alsarix.client.ping

import com.alsarix.client.core.XrayCoreManager
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.parser.XrayConfigBuilder
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * قياس تأخير ملفات التعريف:
 *   - فحص حقيقي عبر نواة Xray بإعداد مبني خصيصاً للفحص
 *   - فحص منفذ TCP كبديل عند فشل الفحص الحقيقي
 */
object DelayTester {

    /** فحص حقيقي يعتمد على نواة Xray الأصلية. */
    suspend fun realDelay(profile: ProfileConfig): Int = withContext(Dispatchers.IO) {
        val cfg = XrayConfigBuilder.buildForDelayTest(profile)
        XrayCoreManager.measureDelay(cfg).toInt()
    }

    /**
     * فحص TCP سريع.
     * يُعيد مللي ثانية أو -1 عند الفشل/المهلة.
     */
    suspend fun tcpPing(host: String, port: Int, timeoutMs: Int = 3000): Int =
        withContext(Dispatchers.IO) {
            val start = System.currentTimeMillis()
            try {
                // The socket closes right after connecting, so the time covers only the connect.
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), timeoutMs)
                }
                (System.currentTimeMillis() - start).toInt().coerceAtLeast(1)
            } catch (e: Exception) {
                -1
            }
        }

    /** قياس متوازٍ لعدة ملفات تعريف مع ضبط التزامن. */
    suspend fun pingAll(
        profiles: List<ProfileConfig>,
        concurrency: Int = 4,
        onResult: (String, Int) -> Unit
    ) = coroutineScope {
        val sem = Semaphore(concurrency)
        profiles.forEach { p ->
            launch {
                // Every profile gets a coroutine at once, but at most concurrency of them probe at
                // a time; concurrency must be at least 1.
                sem.acquire()
                try {
                    // فحص حقيقي عبر Xray، ثم فحص TCP عند الفشل؛
                    // إن فشل الاثنان عيّن -2.
                    var ms = realDelay(p)
                    // A non-positive real delay counts as failure, so the TCP probe runs only
                    // then.
                    if (ms <= 0) ms = tcpPing(p.address, p.port)
                    // -2 separates a double failure from tcpPing's own -1; a 0 ms result also
                    // counts as failure.
                    onResult(p.id, if (ms <= 0) -2 else ms)
                } finally {
                    // Released in finally so a throwing probe cannot strand a permit.
                    sem.release()
                }
            }
        }
    }
}
