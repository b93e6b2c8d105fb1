/*
 * Records in mutable preferences whether subscriptions update automatically.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoUpdateSubs(p: MutablePreferences, enabled: Boolean) {
    p[AppPreferences.Keys.AUTO_UPDATE_SUBS] = enabled
}
