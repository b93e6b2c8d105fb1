/*
 * Exposes the stored theme mode and palette as StateFlows for Compose and writes changes back
 * through AppPreferences on viewModelScope. Every write goes to the store, and the flows change
 * only when the store emits.
 */
package com.alsarix.client.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.data.local.AppPreferences
import com.alsarix.client.ui.theme.AppPalette
import com.alsarix.client.ui.theme.ThemeMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Stored theme mode and palette, and their setters. */
class ThemeViewModel(private val prefs: AppPreferences) : ViewModel() {

    /**
     * Upstream stays shared for 5 s after the last collector leaves, so a quick resubscribe reuses
     * it; SYSTEM is shown until the first stored value arrives.
     */
    val themeMode: StateFlow<ThemeMode> = prefs.themeMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ThemeMode.SYSTEM)

    val palette: StateFlow<AppPalette> = prefs.palette
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppPalette.VIOLET)

    /**
     * The setters return their Job, so a caller can wait for the write to finish.
     */
    fun setThemeMode(m: ThemeMode): Job = viewModelScope.launch { prefs.setThemeMode(m) }

    fun setPalette(p: AppPalette): Job = viewModelScope.launch { prefs.setPalette(p) }

    /** SYSTEM -> LIGHT -> DARK -> SYSTEM; reads the stored mode, so it works without a collector. */
    fun cycleThemeMode(): Job = viewModelScope.launch {
        // first() reads the store, not the StateFlow, so the initial SYSTEM placeholder never
        // drives the cycle.
        val next = when (prefs.themeMode.first()) {
            ThemeMode.SYSTEM -> ThemeMode.LIGHT
            ThemeMode.LIGHT -> ThemeMode.DARK
            ThemeMode.DARK -> ThemeMode.SYSTEM
        }
        prefs.setThemeMode(next)
    }
}
