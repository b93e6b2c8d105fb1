/*
 * Exposes the subscription list, the auto-update setting, a busy flag and a one-shot status
 * message to the UI, and turns user actions into repository calls. Add, update and refresh actions
 * go through work, which runs one job at a time and turns its result or exception into the message
 * text. While auto-update is on, an init loop refreshes stale subscriptions hourly. Removal and
 * toggling the setting skip that path and never set the busy flag or a message.
 */
package com.alsarix.client.ui.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.data.repository.ProfileRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SubscriptionViewModel(private val repo: ProfileRepository) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a brief UI restart does not resubscribe to it.
     */
    val subscriptions: StateFlow<List<Subscription>> = repo.subscriptions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun clearMessage() { _message.value = null }

    val autoUpdate: StateFlow<Boolean> = repo.autoUpdateSubs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Enabling refreshes stale subscriptions straight after the setting is saved; disabling only
     * saves it.
     */
    fun setAutoUpdate(enabled: Boolean) {
        viewModelScope.launch {
            repo.setAutoUpdateSubs(enabled)
            if (enabled) repo.updateStaleSubscriptions()
        }
    }

    init {
        // While auto-update is on, refresh stale subscriptions once an hour
        viewModelScope.launch {
            // collectLatest cancels the running loop when the setting changes, so switching off
            // stops the hourly refresh. Switching on refreshes at once, then repeats.
            // distinctUntilChanged: the store re-emits on every write, the pass's own included.
            repo.autoUpdateSubs.distinctUntilChanged().collectLatest { on ->
                if (!on) return@collectLatest
                // This loop ends only by cancellation, either from collectLatest on a setting
                // change or when viewModelScope is cleared.
                while (true) {
                    repo.updateStaleSubscriptions()
                    delay(3_600_000L)
                }
            }
        }
    }

    fun addSubscription(url: String, name: String) = work {
        repo.addSubscription(url, name).fold(
            { count -> "Added $count server(s)" },
            { e -> "Failed: ${e.message}" },
        )
    }

    fun addManualLink(link: String) = work {
        repo.addManualLink(link).fold(
            { "Config added" },
            { e -> "Failed: ${e.message}" },
        )
    }

    fun addFromText(text: String) {
        val t = text.trim()
        if (t.isBlank()) { _message.value = "متنی پیدا نشد"; return }
        // The prefix test ignores case and also matches "https", so any web address becomes a
        // subscription with an empty name.
        if (t.startsWith("http", ignoreCase = true))
            addSubscription(t, "")
        else
            addManualLink(t)
    }

    fun update(id: String) = work {
        repo.updateSubscription(id).fold(
            { count -> "Updated — $count server(s)" },
            { e -> "Update failed: ${e.message}" },
        )
    }

    fun updateAll() = work {
        // The success message is fixed and reports no counts; only a thrown exception changes it.
        repo.updateAllSubscriptions()
        "Subscriptions updated"
    }

    fun remove(id: String) {
        viewModelScope.launch { repo.removeSubscription(id) }
    }

    private fun work(block: suspend () -> String) {
        // While a job runs, later calls are dropped rather than queued.
        if (_isWorking.value) return
        viewModelScope.launch {
            _isWorking.value = true
            _message.value = runCatching { block() }.getOrElse { "Error: ${it.message}" }
            _isWorking.value = false
        }
    }
}
