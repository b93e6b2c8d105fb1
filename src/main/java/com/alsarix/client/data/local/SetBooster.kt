/*
 * Stores the booster on/off flag in mutable preferences.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBooster(p: MutablePreferences, enabled: Boolean) { p[AppPreferences.Keys.BOOSTER] = enabled }
