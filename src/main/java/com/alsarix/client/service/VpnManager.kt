/*
 * Holds process-wide VPN status as read-only state flows and turns start and stop requests into
 * intents for AlsaRixService. startVpn clears the last error, marks the state CONNECTING, builds
 * the Xray config JSON from the profile and sends it with the display name to the service; stopVpn
 * marks STOPPING and sends the stop action. The internal setters let other code in the module
 * report progress. setState also keeps the connection start time and traffic counters in step with
 * the state.
 */
package com.alsarix.client.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.TrafficStats
import com.alsarix.client.data.model.VpnState
import com.alsarix.client.parser.XrayConfigBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnManager {

    private val _state = MutableStateFlow(VpnState.DISCONNECTED)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private val _traffic = MutableStateFlow(TrafficStats())
    val traffic: StateFlow<TrafficStats> = _traffic.asStateFlow()

    private val _connectedSince = MutableStateFlow(0L)
    val connectedSince: StateFlow<Long> = _connectedSince.asStateFlow()

    private val _activeRemark = MutableStateFlow("")
    val activeRemark: StateFlow<String> = _activeRemark.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    internal fun setState(s: VpnState) {
        _state.value = s
        when (s) {
            VpnState.CONNECTED -> {
                // Only the first CONNECTED after a reset stamps the time, so repeated CONNECTED
                // reports keep the original start; it goes back to 0 only on DISCONNECTED or
                // ERROR.
                if (_connectedSince.value == 0L) {
                    _connectedSince.value = System.currentTimeMillis()
                }
            }
            // Clearing both here makes the next session count uptime and traffic from zero.
            VpnState.DISCONNECTED, VpnState.ERROR -> {
                _connectedSince.value = 0L
                _traffic.value = TrafficStats()
            }
            else -> {}
        }
    }

    internal fun setTraffic(t: TrafficStats) { _traffic.value = t }

    internal fun setActiveRemark(remark: String) { _activeRemark.value = remark }

    internal fun setError(msg: String?) { _lastError.value = msg }

    fun startVpn(context: Context, profile: ProfileConfig, booster: Boolean = false) {
        _lastError.value = null
        setState(VpnState.CONNECTING)
        setActiveRemark(profile.displayName)

        val configJson = XrayConfigBuilder.build(profile = profile, booster = booster)

        val intent = Intent(context, AlsaRixService::class.java).apply {
            action = AppConfig.ACTION_START
            putExtra(AppConfig.EXTRA_CONFIG, configJson)
            putExtra(AppConfig.EXTRA_REMARK, profile.displayName)
        }
        // From Android O on, the service started this way must call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    fun stopVpn(context: Context) {
        setState(VpnState.STOPPING)
        val intent = Intent(context, AlsaRixService::class.java).apply {
            action = AppConfig.ACTION_STOP
        }
        // A plain start is enough here because it only delivers the stop action to the service.
        context.startService(intent)
    }
}
