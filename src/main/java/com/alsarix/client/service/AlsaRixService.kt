/*
 * Runs the device VPN: a TUN interface is established, the Xray core is started from the JSON
 * config carried by the start intent, and the native hev-socks5-tunnel is started on the TUN
 * descriptor to pass packets into the core's local SOCKS port. onStartCommand hands the work to
 * startTunnel on an IO coroutine. Once connected, three things run alongside the tunnel: a
 * per-second traffic loop, a smart-connect loop that may rebuild the config and swap the core, and
 * a connectivity monitor that tears the tunnel down when internet networks vanish. The volatile
 * flags intentionalStop and coreSwitching tell onCoreStopped which core stops were deliberate.
 * stopTunnel and fail unwind in the same order: monitor, loops, session record, hev, core, TUN,
 * foreground.
 */
package com.alsarix.client.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.v2ray.ang.service.TProxyService
import com.alsarix.client.MainActivity
import com.alsarix.client.R
import com.alsarix.client.XrayApplication
import com.alsarix.client.core.AppConfig
import com.alsarix.client.core.XrayCoreManager
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.SessionRecord
import com.alsarix.client.data.model.TrafficStats
import com.alsarix.client.data.model.VpnState
import com.alsarix.client.parser.XrayConfigBuilder
import com.alsarix.client.ping.DelayTester

import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * VPN-сервис.
 *
 * Связка: [VpnService] создаёт TUN → [XrayCoreManager] поднимает Xray
 * SOCKS5 → hev-socks5-tunnel (native) переносит IP-пакеты TUN→SOCKS локально.
 *
 *  • Kill Switch: если все сети пропали при активном туннеле — рвём
 *    туннель, чтобы трафик не утёк.
 *  • Авто-переподключение: если ядро неожиданно остановилось —
 *    перезапускаем (событие onCoreStopped).
 *  • Smart Connect: раз в ~25 с проверяем real-delay текущего сервера; при
 *    деградации — переключаемся на самый быстрый сервер.
 */
class AlsaRixService : VpnService(), XrayCoreManager.CoreStatusListener {

    /**
     * SupervisorJob keeps one failing child, such as the stats loop, from cancelling the others.
     * The whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Used to run stopTunnel on the main thread when the request comes from IO coroutines or
     * network callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Owned here: startHev passes only its raw fd to native code, and stopTunnel or fail closes
     * it.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Guards stopHev, so TProxyStopService runs and the cooldown timestamp is written only after a
     * real start.
     */
    @Volatile private var hevRunning = false
    private var statsJob: Job? = null
    private var smartJob: Job? = null

    /**
     * Cumulative byte counters. They are reset when a tunnel comes up, summed by the stats loop
     * and stored in the session record.
     */
    @Volatile private var upTotal: Long = 0L
    @Volatile private var downTotal: Long = 0L
    @Volatile private var currentRemark: String = ""

    companion object {
        private const val TAG = "AlsaRixService"

        /** Минимальная пауза между остановкой hev и его повторным запуском. */
        private const val HEV_RESTART_GAP_MS = 700L

        /** Время последней остановки hev — нужно для ensureHevCooldown */
        @Volatile private var lastHevStopAtMs: Long = 0L
    }

    // @Volatile: эти поля читаются из разных потоков (корутины IO,
    // mainHandler, колбэки ядра).
    @Volatile private var lastConfig: String? = null
    /**
     * Id of the profile in use. Smart connect falls back to the first profile when this is null or
     * matches none.
     */
    @Volatile private var currentProfileId: String? = null
    /**
     * True while restartCoreOrStop or switchTo stops and starts the core on purpose, so
     * onCoreStopped ignores those stops.
     */
    @Volatile private var coreSwitching: Boolean = false
    /**
     * Set by stopTunnel and fail and cleared by startTunnel. It stops both the auto-restart
     * trigger and any retries already in progress.
     */
    @Volatile private var intentionalStop: Boolean = false
    /**
     * Mirrored from the killSwitch preference flow by killSwitchJob and read by the network
     * callback.
     */
    @Volatile var killSwitchEnabled: Boolean = false

    /**
     * The cast throws ClassCastException if the application object is not an XrayApplication.
     */
    private val app: XrayApplication get() = applicationContext as XrayApplication
    private val prefs get() = app.container.preferences
    private val repo get() = app.container.profileRepository

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Written from ConnectivityManager callback threads and read on the main thread, hence the
     * synchronized wrapper.
     */
    private val underlyingNetworks = Collections.synchronizedSet(HashSet<Network>())
    private var killSwitchJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Routes core stop events to onCoreStopped. onDestroy clears the listener again.
        XrayCoreManager.statusListener = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing and returns START_STICKY, so a service
        // restarted by the system does not reconnect by itself.
        when (intent?.action) {
            AppConfig.ACTION_STOP -> { stopTunnel(); return START_NOT_STICKY }
            AppConfig.ACTION_START -> {
                val configJson = intent.getStringExtra(AppConfig.EXTRA_CONFIG)
                val remark = intent.getStringExtra(AppConfig.EXTRA_REMARK).orEmpty()
                // Сразу уходим в foreground, пока идёт подключение.
                startForeground(AppConfig.NOTIFICATION_ID, buildNotification(remark, connected = false))
                if (configJson.isNullOrBlank()) {
                    fail("Empty configuration"); return START_NOT_STICKY
                }
                // startTunnel suspends on preference reads and the hev cooldown, so it runs in the
                // IO scope.
                scope.launch { startTunnel(configJson, remark) }
            }
        }
        return START_STICKY
    }

    override fun onRevoke() { stopTunnel() }

    // ===== Авто-переподключение (игнорируем при нашем старте/остановке) =====
    override fun onCoreStopped() {
        if (intentionalStop) return
        if (coreSwitching) return
        // Only a live tunnel is restarted. During startup, a failing core is handled by
        // startTunnel's own check.
        if (VpnManager.state.value == VpnState.CONNECTED) {
            scope.launch { restartCoreOrStop() }
        }
    }

    private suspend fun restartCoreOrStop() {
        // With no saved config there is nothing to restart, so the tunnel is shut down on the main
        // thread.
        val cfg = lastConfig ?: run { mainHandler.post { stopTunnel() }; return }
        coreSwitching = true
        try {
            // Up to three attempts, each after an 800 ms pause, stopping any leftover core first.
            // A success returns from the whole function and skips the failure log. If all three
            // fail, after roughly 2.4 s of pauses the finally block clears coreSwitching and the
            // stop is posted.
            repeat(3) {
                if (intentionalStop) return
                delay(800)                                  // небольшая передышка
                runCatching { XrayCoreManager.stop() }
                if (XrayCoreManager.start(cfg)) {
                    Log.i(TAG, "core auto-restarted")
                    return
                }
            }
        } finally {
            coreSwitching = false
        }
        Log.e(TAG, "core auto-restart failed; stopping tunnel")
        mainHandler.post { stopTunnel() }
    }

    // ===== Туннель =====
    private suspend fun startTunnel(configJson: String, remark: String) {
        try {
            // Cleared first so that core stops during this session count as unexpected again.
            intentionalStop = false
            lastConfig = configJson

            // Останавливаем предыдущие экземпляры ядра и hev
            runCatching { XrayCoreManager.stop() }
            // Any previous core and hev are torn down before a new TUN is built, so a repeated
            // START does not stack instances.
            stopHev()

            // Order matters: hev needs both the TUN fd and the core's SOCKS listener, so it starts
            // last.
            if (!establishVpn(remark)) { fail("Could not establish the VPN interface"); return }

            if (!XrayCoreManager.start(configJson)) { fail("Xray core failed to start (check the server config)"); return }

            // Выдерживаем паузу после прошлой остановки hev
            ensureHevCooldown()
            // Throws if the TUN fd is gone. The catch below turns that into fail.
            startHev()

            upTotal = 0L; downTotal = 0L
            currentRemark = remark
            // Read once per connection. A failed read leaves it null, and smart connect then uses
            // the first profile.
            currentProfileId = runCatching { repo.selectedProfileId.first() }.getOrNull()
            // The state is set before the loops start because the smart-connect loop and the kill
            // switch both act only while the state is CONNECTED.
            VpnManager.setState(VpnState.CONNECTED)
            updateNotification(remark, connected = true)
            startStatsLoop()
            startSmartConnectLoop()
            registerNetworkMonitor()
            Log.i(TAG, "tunnel up: $remark")
        } catch (e: Exception) {
            // Any exception from the steps above ends in the same teardown as an explicit failure.
            fail(e.message ?: "Unknown error while starting the tunnel")
        }
    }

    private suspend fun establishVpn(session: String): Boolean {
        // A blank remark falls back to the app name as the session label.
        val clean = if (session.isBlank()) getString(R.string.app_name) else session
        val builder = Builder()
            .setMtu(AppConfig.VPN_MTU)
            .addAddress(AppConfig.PRIVATE_VLAN4_CLIENT, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(AppConfig.DNS_PROXY)
            .addDnsServer("8.8.8.8")
            .setSession(clean)
        // An empty selection routes every app except this package, so the core's own outbound
        // sockets bypass the tunnel. Otherwise only the listed apps are routed, and unknown
        // package names are skipped through runCatching. Android rejects mixing allowed and
        // disallowed lists, hence the two exclusive branches.
        val selected = runCatching { prefs.allowedApps.first() }.getOrDefault(emptySet())
        if (selected.isEmpty()) {
            runCatching { builder.addDisallowedApplication(packageName) }
        } else {
            selected.forEach { runCatching { builder.addAllowedApplication(it) } }
        }
        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        // establish returns null when VPN permission is not granted, and startTunnel reports that
        // as a failure.
        tunInterface = builder.establish()
        return tunInterface != null
    }

    /** Пишет YAML-конфиг hev-socks5-tunnel и запускает его на TUN-fd. */
    private fun startHev() {
        val fd = tunInterface?.fd ?: error("TUN fd is null")
        val cfgFile = File(filesDir, "hev-socks5-tunnel.yaml")
        // Rewritten on every start, so config changes take effect on reconnect.
        cfgFile.writeText(buildHevConfig())
        TProxyService.TProxyStartService(cfgFile.absolutePath, fd)
        hevRunning = true
        Log.i(TAG, "hev-socks5-tunnel started")
    }

    /**
     * Two-space indentation nests the keys in YAML. hev sends traffic to LOOPBACK:SOCKS_PORT, so
     * packets flow only if the core listens there. The timeouts are 300000 ms (5 min) for TCP and
     * 60000 ms (1 min) for UDP.
     */
    private fun buildHevConfig(): String = buildString {
        appendLine("tunnel:")
        appendLine("  mtu: ${AppConfig.VPN_MTU}")
        appendLine("  ipv4: ${AppConfig.PRIVATE_VLAN4_CLIENT}")
        appendLine("socks5:")
        appendLine("  port: ${AppConfig.SOCKS_PORT}")
        appendLine("  address: ${AppConfig.LOOPBACK}")
        appendLine("  udp: 'udp'")
        appendLine("misc:")
        appendLine("  tcp-read-write-timeout: 300000")
        appendLine("  udp-read-write-timeout: 60000")
        appendLine("  log-level: warn")
    }

    private fun stopHev() {
        if (hevRunning) {
            runCatching { TProxyService.TProxyStopService() }
                .onFailure { Log.e(TAG, "TProxyStopService failed", it) }
            hevRunning = false
            // Kept in the companion object, so a new service instance created after stopSelf still
            // honours the gap.
            lastHevStopAtMs = System.currentTimeMillis()
        }
    }

    /**
     * Кладём паузу, если с последней остановки hev ещё не прошло HEV_RESTART_GAP_MS.
     */
    private suspend fun ensureHevCooldown() {
        // Example: stopped 200 ms ago gives elapsed 200 and a 500 ms delay. A stop time of 0
        // (never stopped) or a negative elapsed value falls outside the range, so there is no
        // delay.
        val elapsed = System.currentTimeMillis() - lastHevStopAtMs
        if (elapsed in 0..<HEV_RESTART_GAP_MS) delay(HEV_RESTART_GAP_MS - elapsed)
    }

    private fun startStatsLoop() {
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                delay(1000L)
                // Each query's pair is treated as amounts for the last interval: the totals are
                // summed from it, and the pair itself is published as the current rate.
                val (up, down) = XrayCoreManager.queryTraffic()
                upTotal += up
                downTotal += down
                VpnManager.setTraffic(TrafficStats(upTotal, downTotal, up, down))
            }
        }
    }

    private fun stopTunnel() {
        // Set first so the core stop below is not mistaken for a crash and restarted.
        intentionalStop = true
        VpnManager.setState(VpnState.STOPPING)
        unregisterNetworkMonitor()
        smartJob?.cancel(); smartJob = null
        statsJob?.cancel(); statsJob = null
        // Recorded after the stats loop is cancelled, so the totals no longer change.
        recordSession()
        stopHev()
        XrayCoreManager.stop()
        runCatching { tunInterface?.close() }; tunInterface = null
        VpnManager.setState(VpnState.DISCONNECTED)
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "tunnel stopped")
    }

    /** Аварийное завершение туннеля с сообщением об ошибке. */
    private fun fail(message: String) {
        // Follows the same teardown as stopTunnel, but publishes the error message and ends in
        // ERROR instead of DISCONNECTED. It is reached from both the main thread and IO
        // coroutines.
        intentionalStop = true
        Log.e(TAG, "tunnel error: $message")
        VpnManager.setError(message)
        unregisterNetworkMonitor()
        smartJob?.cancel(); smartJob = null
        statsJob?.cancel()
        recordSession()
        stopHev()
        XrayCoreManager.stop()
        runCatching { tunInterface?.close() }; tunInterface = null
        VpnManager.setState(VpnState.ERROR)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Запись в историю. Используем appScope приложения —
     *  scope сервиса отменяется в onDestroy. */
    private fun recordSession() {
        val since = VpnManager.connectedSince.value
        // A non-positive start time means the tunnel never connected, so nothing is written.
        if (since <= 0L) return
        val record = SessionRecord(
            since,
            System.currentTimeMillis(),
            upTotal,
            downTotal,
            currentRemark
        )
        val app = this.app
        // appScope outlives the service scope, so the write survives onDestroy. Storage errors are
        // swallowed.
        app.appScope.launch { runCatching { app.container.preferences.addSession(record) } }
    }

    // ===== Kill Switch: проверка свойств сети =====
    private fun registerNetworkMonitor() {
        killSwitchJob?.cancel()
        killSwitchJob = scope.launch {
            // Collected for the life of the tunnel, so toggling the preference takes effect
            // immediately.
            prefs.killSwitch.collect { killSwitchEnabled = it }
        }
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // The builder's default capabilities exclude VPN networks, so the set tracks only
        // underlying networks. onAvailable also fires for networks already present at
        // registration.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { underlyingNetworks.add(network) }
            override fun onLost(network: Network) {
                underlyingNetworks.remove(network)
                // Если все не-VPN сети пропали и Kill Switch включён — рвём туннель,
                // чтобы трафик не утёк в открытую сеть.
                if (underlyingNetworks.isEmpty() && killSwitchEnabled &&
                    VpnManager.state.value == VpnState.CONNECTED) {
                    // The conditions are rechecked after 1.5 s so that a brief handover between
                    // networks does not kill the tunnel.
                    mainHandler.postDelayed({
                        if (underlyingNetworks.isEmpty() && killSwitchEnabled &&
                            VpnManager.state.value == VpnState.CONNECTED) {
                            stopTunnel()
                        }
                    }, 1500L)   // небольшая задержка — сеть могла появиться снова
                }
            }
        }
        networkCallback = callback
        // If registration fails, the kill switch silently has no effect for this session.
        runCatching { cm.registerNetworkCallback(request, callback) }
    }

    private fun unregisterNetworkMonitor() {
        killSwitchJob?.cancel(); killSwitchJob = null
        networkCallback?.let { cb ->
            runCatching {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
            }
        }
        networkCallback = null
        // Emptied so networks from this session do not count at the next registration.
        underlyingNetworks.clear()
    }

    // ===== Умное подключение (во время работы туннеля опрашивает сервера) =====
    // Каждые ~25 с пробуем реальный ping на текущем сервере; после 2 неудач
    // подряд + smartConnect=ON — переключаем на самый быстрый из пула.
    private fun startSmartConnectLoop() {
        smartJob?.cancel()
        // Example: a probe of -1 (error), 0, or anything above SMART_PING_THRESHOLD_MS is a
        // strike. After SMART_STRIKES_BEFORE_SWITCH consecutive strikes the pool is pinged, and
        // the streak restarts whether or not a switch happens. Not being connected, smart connect
        // being off, or having fewer than two profiles resets the streak.
        smartJob = scope.launch {
            var failStreak = 0
            while (isActive) {
                delay(AppConfig.SMART_CHECK_INTERVAL_MS)
                if (VpnManager.state.value != VpnState.CONNECTED) { failStreak = 0; continue }
                val enabled = runCatching { prefs.smartConnect.first() }.getOrDefault(false)
                if (!enabled) { failStreak = 0; continue }
                val profiles = runCatching { repo.profiles.first() }.getOrDefault(emptyList())
                if (profiles.size < 2) { failStreak = 0; continue }
                val nowId = currentProfileId
                val currentProfile = profiles.find { it.id == nowId } ?: profiles.first()
                val ping = runCatching { DelayTester.realDelay(currentProfile) }.getOrDefault(-1)
                if (ping in 1..AppConfig.SMART_PING_THRESHOLD_MS) { failStreak = 0; continue }
                if (++failStreak < AppConfig.SMART_STRIKES_BEFORE_SWITCH) continue
                failStreak = 0
                val best = pickBest(profiles)
                if (best != null && best.id != currentProfile.id) switchTo(best)
            }
        }
    }

    private suspend fun pickBest(profiles: List<ProfileConfig>): ProfileConfig? {
        // Concurrent map because pingAll may invoke the callback from several coroutines. Only
        // positive delays are stored.
        val results = ConcurrentHashMap<String, Int>()
        runCatching {
            DelayTester.pingAll(profiles, 4) { id, ms ->
                if (ms > 0) results[id] = ms
            }
        }
        // Example: {a:120, b:-1, c:80} picks c. An empty or fully failed result gives null and no
        // switch. Errors from pingAll still keep any partial results.
        return profiles.filter { (results[it.id] ?: -1) > 0 }
            .minByOrNull { results[it.id] ?: Int.MAX_VALUE }
    }

    private suspend fun switchTo(best: ProfileConfig) {
        Log.i(TAG, "smart switch -> ${best.displayName}")
        val bh = runCatching { prefs.booster.first() }.getOrDefault(false)
        val newConfig = XrayConfigBuilder.build(best, booster = bh)
        // Guards the deliberate stop from onCoreStopped. restartCoreOrStop sets and clears the
        // same flag in its own finally, and this finally clears it again.
        coreSwitching = true
        try {
            runCatching { XrayCoreManager.stop() }
            delay(300)            // пауза после остановки ядра
            // State is committed only after the new core is up. On failure, lastConfig still holds
            // the old config, which restartCoreOrStop retries.
            if (XrayCoreManager.start(newConfig)) {
                lastConfig = newConfig
                currentProfileId = best.id
                currentRemark = best.displayName
                VpnManager.setActiveRemark(best.displayName)
                updateNotification(best.displayName, connected = true)
                runCatching { repo.selectProfile(best.id) }
            } else {
                // The old core is already stopped: bring it back with lastConfig, or stop the
                // tunnel, so it does not stay connected without a core.
                Log.e(TAG, "smart switch failed to start new core")
                restartCoreOrStop()
            }
        } finally {
            coreSwitching = false
        }
    }

    override fun onDestroy() {
        // Cancels the stats, smart-connect and kill-switch coroutines along with any pending
        // tunnel start.
        scope.cancel()
        XrayCoreManager.statusListener = null
        super.onDestroy()
    }

    private fun buildNotification(remark: String, connected: Boolean) = run {
        // Called on every build. Creating a channel with an existing id does not duplicate it.
        createChannel()
        // Distinct request codes (0 and 1) keep the two PendingIntents apart. FLAG_IMMUTABLE is
        // required on API 31 and later.
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this, 1, Intent(this, AlsaRixService::class.java).setAction(AppConfig.ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(
                if (connected) "${getString(R.string.connected)} - ${remark.ifBlank { "" }}"
                else getString(R.string.connecting)
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(tapIntent)
            .addAction(0, getString(R.string.disconnect), stopIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Reposting under the same id replaces the foreground notification in place.
     */
    private fun updateNotification(remark: String, connected: Boolean) {
        getSystemService(NotificationManager::class.java)
            .notify(AppConfig.NOTIFICATION_ID, buildNotification(remark, connected))
    }

    private fun createChannel() {
        // Notification channels exist only from API 26. Below that, the channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                AppConfig.NOTIFICATION_CHANNEL_ID, getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
