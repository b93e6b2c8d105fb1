/*
 * Exposes an AppPalette stream. Each collection subscribes to the preferences source through a
 * PaletteCollector, which is given both the downstream collector and the AppPreferences instance.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.ui.theme.AppPalette
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PaletteFlow(
    private val source: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<AppPalette> {
    override suspend fun collect(collector: FlowCollector<AppPalette>) {
        source.collect(PaletteCollector(collector, preferences))
    }
}
