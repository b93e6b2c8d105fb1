/*
 * Saves the chosen palette as its enum constant name in mutable preferences.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alsarix.client.ui.theme.AppPalette

internal fun setPalette(p: MutablePreferences, palette: AppPalette) {
    p[AppPreferences.Keys.PALETTE] = palette.name
}
