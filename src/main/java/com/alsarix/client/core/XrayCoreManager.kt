package com.alsarix.client.core

import android.content.Context
import android.util.Log
import java.io.File
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Wraps the gomobile-generated Libv2ray API, which runs the core in-process.
 */
object XrayCoreManager {

    private const val TAG = "XrayCore"

    /**
     * Volatile so a controller set or cleared in start and stop is seen by threads calling
     * isRunning or queryTraffic.
     */
    @Volatile
    private var controller: CoreController? = null

    @Volatile
    var statusListener: CoreStatusListener? = null

    fun interface CoreStatusListener {
        fun onCoreStopped()
    }

    /**
     * Any exception from the native controller counts as not running.
     */
    val isRunning: Boolean
        get() = runCatching { controller?.isRunning == true }.getOrDefault(false)

    /** Native core version string. */
    fun version(): String = runCatching { Libv2ray.checkVersionX() }.getOrDefault("unknown")

    /**
     * Initialize the native core environment. Must be called once before starting.
     * Uses the "assets" directory in internal storage for geo data / temp files.
     */
    fun init(context: Context) {
        val assetsDir = File(context.filesDir, "assets").apply { mkdirs() }
        // Failure is only logged; start can still be called afterwards.
        runCatching { Libv2ray.initCoreEnv(assetsDir.absolutePath, "") }
            .onFailure { Log.e(TAG, "initCoreEnv failed", it) }
    }

    /** Starts the core loop with the generated config JSON. Returns true on success. */
    fun start(configJson: String): Boolean {
        // Returns true without applying configJson when a core is already running.
        if (isRunning) return true
        val handler = object : CoreCallbackHandler {
            override fun startup(): Long = 0
            override fun shutdown(): Long {
                statusListener?.onCoreStopped()
                return 0
            }
            override fun onEmitStatus(code: Long, message: String?): Long {
                Log.i(TAG, "core[$code]: $message")
                return 0
            }
        }
        return try {
            val ctl = Libv2ray.newCoreController(handler)
            // Stored before startLoop so stop can reach it; cleared again below if startLoop
            // throws.
            controller = ctl
            ctl.startLoop(configJson, 0)
            Log.i(TAG, "core started (${version()})")
            true
        } catch (t: Exception) {
            Log.e(TAG, "startLoop failed", t)
            controller = null
            false
        }
    }

    fun stop() {
        // The controller is cleared even when stopLoop throws, so isRunning reports false
        // afterwards.
        runCatching { controller?.stopLoop() }
            .onFailure { Log.e(TAG, "stopLoop failed", it) }
        controller = null
    }

    /** Returns (uplink, downlink) bytes for the proxy outbound since core start. */
    fun queryTraffic(): Pair<Long, Long> {
        // Before start or after stop this yields zero for both directions.
        val ctl = controller ?: return 0L to 0L
        val up = runCatching { ctl.queryStats(AppConfig.TAG_PROXY, AppConfig.UP_LINK) }.getOrDefault(0L)
        val down = runCatching { ctl.queryStats(AppConfig.TAG_PROXY, AppConfig.DOWN_LINK) }.getOrDefault(0L)
        return up to down
    }

    /** Measure outbound delay for a full config. Returns ms or -1 on failure. */
    fun measureDelay(configJson: String, url: String = AppConfig.DELAY_TEST_URL): Long =
        runCatching { Libv2ray.measureOutboundDelay(configJson, url) }.getOrDefault(-1L)
}
