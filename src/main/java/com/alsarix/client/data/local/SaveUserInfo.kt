/*
 * Stores subscription usage as Gson JSON in one preference, or deletes that preference.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.google.gson.Gson
import com.alsarix.client.data.model.SubscriptionUserInfo

/** Persists the latest subscription usage (or clears it). */
internal fun saveUserInfo(p: MutablePreferences, info: SubscriptionUserInfo?, gson: Gson) {
    // A null value removes the key rather than storing a JSON null.
    if (info == null) p.remove(AppPreferences.Keys.USER_INFO)
    else p[AppPreferences.Keys.USER_INFO] = gson.toJson(info)
}
