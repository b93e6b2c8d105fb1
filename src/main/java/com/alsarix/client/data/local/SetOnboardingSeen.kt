/*
 * Records in mutable preferences whether onboarding has been seen.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setOnboardingSeen(p: MutablePreferences, seen: Boolean) {
    p[AppPreferences.Keys.ONBOARDING_SEEN] = seen
}
