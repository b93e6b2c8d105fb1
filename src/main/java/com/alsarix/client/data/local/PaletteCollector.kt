package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.ui.theme.AppPalette
import kotlinx.coroutines.flow.FlowCollector

class PaletteCollector<T : Any>(
    private val collector: FlowCollector<AppPalette>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-Preferences value throws ClassCastException. AppPalette.valueOf is case-sensitive,
        // so differently cased names also end up as VIOLET.
        val preferences = value as Preferences
        // Missing or unknown palette names fall back to VIOLET
        val palette = runCatching { AppPalette.valueOf(preferences[Keys.PALETTE] ?: "") }
            .getOrDefault(AppPalette.VIOLET)
        collector.emit(palette)
    }
}
