/*
 * Writes a user session's login fields into mutable preferences and marks the user as logged in.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alsarix.client.data.model.UserSession

/** Persists the login fields from a session. */
internal fun saveSession(p: MutablePreferences, s: UserSession) {
    p[AppPreferences.Keys.LOGGED_IN] = true
    p[AppPreferences.Keys.PANEL_URL] = s.panelUrl
    p[AppPreferences.Keys.USERNAME] = s.username
    p[AppPreferences.Keys.TOKEN] = s.token
    // A null subscription URL leaves any earlier stored value in place.
    s.subscriptionUrl?.let { p[AppPreferences.Keys.SUB_URL] = it }
}
