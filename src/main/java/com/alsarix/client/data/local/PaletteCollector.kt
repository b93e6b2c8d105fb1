package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.ui.theme.AppPalette
import kotlinx.coroutines.flow.FlowCollector

class PaletteCollector(
    private val collector: FlowCollector<AppPalette>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // AppPalette.valueOf is case-sensitive, so differently cased names also end up as VIOLET.
        // Missing or unknown palette names fall back to VIOLET
        val palette = runCatching { AppPalette.valueOf(value[Keys.PALETTE] ?: "") }
            .getOrDefault(AppPalette.VIOLET)
        collector.emit(palette)
    }
}
