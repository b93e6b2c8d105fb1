/*
 * Stores the kill switch on/off flag in mutable preferences.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setKillSwitch(p: MutablePreferences, enabled: Boolean) { p[AppPreferences.Keys.KILL_SWITCH] = enabled }
