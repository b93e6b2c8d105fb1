/*
 * Holds a reusable edit that writes one theme mode into preferences; its type matches a DataStore
 * edit transform.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.ui.theme.ThemeMode

internal class SetThemeModeEdit(private val mode: ThemeMode) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Stores the enum constant's name, so renaming a constant changes the saved value.
        prefs[Keys.THEME_MODE] = mode.name
    }
}
