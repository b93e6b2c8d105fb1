/*
 * Gathers home-screen state into StateFlows: tunnel status, traffic, connect time and errors are
 * VpnManager's flows passed through as they are, while settings, profiles and user info come from
 * the repository through stateIn. Each stateIn flow runs upstream only while collected, and for 5
 * seconds after the last collector leaves. Toggle setters write through the repository on
 * viewModelScope and return the Job so a caller can wait on it. The exit-IP lookup and the ping
 * test each keep a single running job, which is cancelled when a new request starts.
 */
package com.alsarix.client.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.repository.ProfileRepository
import com.alsarix.client.ping.DelayTester
import com.alsarix.client.service.VpnManager
import com.alsarix.client.util.IpInfoFetcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repo: ProfileRepository
) : ViewModel() {

    val vpnState = VpnManager.state
    val traffic = VpnManager.traffic
    val connectedSince = VpnManager.connectedSince
    val lastError = VpnManager.lastError

    /**
     * Stays null until the repository emits.
     */
    val userInfo = repo.userInfo
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** The selected profile (falls back to the first one in the list). */
    val selectedProfile: StateFlow<ProfileConfig?> =
        combine(repo.profiles, repo.selectedProfileId) { list, sel ->
            list.firstOrNull { it.id == sel } ?: list.firstOrNull()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val smartConnect = repo.smartConnect
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val killSwitch = repo.killSwitch
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val booster = repo.booster
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** Number of configured profiles. */
    val profileCount = repo.profiles
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── Ping ──
    /** Latest measured ping in ms: null = not measured / measuring, -1 = failed. */
    private val _ping = MutableStateFlow<Int?>(null)
    val ping = _ping.asStateFlow()
    /**
     * Kept so a new measurement can cancel one still running.
     */
    private var pingJob: Job? = null

    // ── Exit IP ──
    private val _ipInfo = MutableStateFlow<IpInfoFetcher.IpInfo?>(null)
    val ipInfo = _ipInfo.asStateFlow()
    private val _ipLoading = MutableStateFlow(false)
    val ipLoading = _ipLoading.asStateFlow()
    private var ipJob: Job? = null

    fun setSmartConnect(enabled: Boolean): Job =
        viewModelScope.launch { repo.setSmartConnect(enabled) }

    fun setKillSwitch(enabled: Boolean): Job =
        viewModelScope.launch { repo.setKillSwitch(enabled) }

    fun setBooster(enabled: Boolean): Job =
        viewModelScope.launch { repo.setBooster(enabled) }

    /** Re-query the exit IP info for the current tunnel state. */
    fun refreshIpInfo(connected: Boolean) {
        // Cancelling first stops an older, slower lookup from overwriting a newer result.
        ipJob?.cancel()
        ipJob = viewModelScope.launch {
            _ipLoading.value = true
            var info = IpInfoFetcher.fetch(connected)
            // A null result gets one more try after 1.5 s. If that also fails, ipInfo becomes null
            // and the previous value is cleared.
            if (info == null) { // one quick retry
                delay(1500)
                info = IpInfoFetcher.fetch(connected)
            }
            _ipInfo.value = info
            _ipLoading.value = false
        }
    }

    /** Measure the ping of the currently selected profile. */
    fun measurePing() {
        // selectedProfile reads null while it has no collector, so calling this without an
        // observer does nothing.
        val p = selectedProfile.value ?: return
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            // Reset to null so the UI shows "measuring" during the test.
            _ping.value = null
            val d = DelayTester.realDelay(p)
            // Any non-positive delay becomes -1. For example, 0 maps to -1, while 120 stays 120.
            _ping.value = if (d > 0) d else -1
        }
    }
}
