/*
 * Keeps the login form in a single state flow, updates it on each field edit, validates it, then
 * runs the matching repository login in the view model's scope. Every change replaces the whole
 * snapshot through copy, so collectors of ui always see a complete state. submit reads the
 * snapshot once, so edits made while a login is running don't change that request.
 */
package com.alsarix.client.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val auth: AuthRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(LoginUiState())
    val ui: StateFlow<LoginUiState> = _ui.asStateFlow()

    /**
     * Clearing error here stops the other mode's message from lingering after a switch.
     */
    fun setMode(mode: LoginMode) = _ui.update { it.copy(mode = mode, error = null) }

    fun onSubUrl(v: String)  = _ui.update { it.copy(subUrl = v) }
    fun onSubName(v: String) = _ui.update { it.copy(subName = v) }
    fun onPanelUrl(v: String) = _ui.update { it.copy(panelUrl = v) }
    fun onUsername(v: String) = _ui.update { it.copy(username = v) }
    fun onPassword(v: String) = _ui.update { it.copy(password = v) }

    fun submit() {
        val s = _ui.value
        val validationError = validate(s)
        if (validationError != null) {
            _ui.update { it.copy(error = validationError) }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(isLoading = true, error = null) }
            val result = when (s.mode) {
                LoginMode.SUBSCRIPTION ->
                    auth.loginWithSubscription(s.subUrl.trim(), s.subName.trim())
                LoginMode.PANEL ->
                    auth.loginWithMarzban(s.panelUrl.trim(), s.username.trim(), s.password)
            }
            // The form outlives a login (it shows again after a logout), so success clears
            // isLoading too; a missing exception message becomes "Login failed".
            result.onSuccess { _ui.update { it.copy(isLoading = false) } }
            result.onFailure { e ->
                _ui.update { it.copy(isLoading = false, error = e.message ?: "Login failed") }
            }
        }
    }

    private fun validate(s: LoginUiState): String? = when (s.mode) {
        LoginMode.SUBSCRIPTION -> when {
            !s.subUrl.trim().startsWith("http") -> "Enter a valid subscription URL (http/https)"
            else -> null
        }
        LoginMode.PANEL -> when {
            !s.panelUrl.trim().startsWith("http") -> "Enter a valid panel URL (http/https)"
            // The checks run in order, so only the first failing field's message is shown.
            s.username.isBlank() -> "Username is required"
            s.password.isBlank() -> "Password is required"
            else -> null
        }
    }
}
