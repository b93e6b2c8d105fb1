package com.alsarix.client.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.data.repository.AuthRepository
import com.alsarix.client.service.VpnManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SessionViewModel(private val auth: AuthRepository) : ViewModel() {

    val isLoggedIn: StateFlow<Boolean> = auth.isLoggedIn
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun logout(context: Context) {
        // The stop request is sent before logout, which runs asynchronously afterwards; the
        // service's session record, if it lands after the clear, is dropped (addSession).
        VpnManager.stopVpn(context.applicationContext)
        viewModelScope.launch { auth.logout() }
    }
}
