/*
 * Exposes the theme mode as a Flow. Each collect call decodes every upstream snapshot through its
 * own ThemeModeCollector.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val upstream: Flow<Preferences>) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ThemeModeCollector(collector))
    }
}
