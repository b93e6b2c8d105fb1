package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Drops the persisted sessions blob. */
internal fun clearSessions(p: MutablePreferences) { p.remove(AppPreferences.Keys.SESSIONS) }
