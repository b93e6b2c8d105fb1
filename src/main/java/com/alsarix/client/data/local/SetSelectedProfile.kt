/*
 * Stores the selected profile id; a null id deletes the key instead.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSelectedProfile(p: MutablePreferences, id: String?) {
    if (id == null) p.remove(AppPreferences.Keys.SELECTED) else p[AppPreferences.Keys.SELECTED] = id
}
