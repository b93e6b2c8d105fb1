/*
 * Maps the THEME_MODE string in each preferences snapshot to a ThemeMode.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.ui.theme.ThemeMode
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(private val collector: FlowCollector<ThemeMode>) : FlowCollector<Preferences> {
    /**
     * Only the exact strings LIGHT and DARK match. A missing key, other casing or any other value
     * yields SYSTEM, so "dark" gives SYSTEM.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(
            when (value[Keys.THEME_MODE]) {
                "LIGHT" -> ThemeMode.LIGHT
                "DARK" -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            },
        )
}
