/*
 * Backs the server list screen by exposing the repository's profiles, subscriptions, selected id
 * and auto-ping settings as screen-scoped state, and by running delay tests whose results land in
 * a shared id-to-delay map. Manual pings and the background loop both go through pingAll, which
 * the isPinging flag keeps to one round at a time. Outcomes of adding links reach the screen
 * through message until clearMessage resets it.
 */
package com.alsarix.client.ui.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.data.repository.ProfileRepository
import com.alsarix.client.ping.DelayTester
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ServerListViewModel(private val repo: ProfileRepository) : ViewModel() {

    /**
     * Each repository-backed flow here shows its initial value until the repository emits, and it
     * stays collected for 5 seconds after the last subscriber leaves.
     */
    val profiles: StateFlow<List<ProfileConfig>> = repo.profiles
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val subscriptions: StateFlow<List<Subscription>> = repo.subscriptions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val selectedId: StateFlow<String?> = repo.selectedProfileId
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Maps a profile id to its last delay; -1 marks a test still pending.
     */
    private val _pings = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pings: StateFlow<Map<String, Int>> = _pings.asStateFlow()

    private val _isPinging = MutableStateFlow(false)
    val isPinging: StateFlow<Boolean> = _isPinging.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    val autoPing: StateFlow<Boolean> = repo.autoPing
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val autoPingMinutes: StateFlow<Int> = repo.autoPingMinutes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppConfig.AUTO_PING_DEFAULT_MINUTES)

    fun clearMessage() { _message.value = null }

    fun setAutoPing(enabled: Boolean, minutes: Int): Job = viewModelScope.launch {
        repo.setAutoPing(enabled, minutes)
    }

    init {
        // Background auto-ping loop. The flow re-emits whenever either setting changes, so
        // collectLatest cancels the previous loop and restarts with the new interval.
        viewModelScope.launch {
            combine(repo.autoPing, repo.autoPingMinutes) { enabled, minutes -> enabled to minutes }.distinctUntilChanged()
                .collectLatest { (enabled, minutes) ->
                    if (!enabled) return@collectLatest
                    while (true) {
                        pingAll()
                        // The interval is coerced to at least one minute, so 0 gives 60_000 ms and
                        // 5 gives 300_000 ms; pingAll only launches work, so the wait counts from
                        // the start of a round.
                        delay(minutes.coerceAtLeast(1) * 60_000L)
                    }
                }
        }
    }

    fun select(id: String): Job = viewModelScope.launch { repo.selectProfile(id) }

    fun remove(id: String): Job = viewModelScope.launch { repo.removeProfile(id) }

    fun addManualLink(link: String) {
        val trimmed = link.trim()
        // Blank input only sets a message and never reaches the repository.
        if (trimmed.isBlank()) { _message.value = "متنی پیدا نشد"; return }
        viewModelScope.launch {
            repo.addManualLink(trimmed)
                .onSuccess { _message.value = "کانفیگ اضافه شد" }
                .onFailure { _message.value = "ناموفق: ${it.message}" }
        }
    }

    fun pingAll() {
        if (_isPinging.value) return
        viewModelScope.launch {
            _isPinging.value = true
            // mark all as pending
            _pings.update { it + profiles.value.associate { p -> p.id to -1 } }
            val list = repo.profiles.first()
            DelayTester.pingAll(list) { id, value ->
                _pings.update { it + (id to value) }
            }
            // The whole accumulated map is passed on, including entries not tested in this round.
            repo.applyPingResults(_pings.value)
            _isPinging.value = false
        }
    }
}
