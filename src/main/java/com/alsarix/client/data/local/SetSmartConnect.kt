/*
 * Stores the smart-connect on/off flag in mutable preferences.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSmartConnect(p: MutablePreferences, enabled: Boolean) {
    p[AppPreferences.Keys.SMART_CONNECT] = enabled
}
