/*
 * Writes the auto-ping toggle and its interval into mutable preferences.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alsarix.client.core.AppConfig

// The ping interval is clamped to 1..15 minutes.
internal fun setAutoPing(p: MutablePreferences, enabled: Boolean, intervalMinutes: Int) {
    p[AppPreferences.Keys.AUTO_PING] = enabled
    // Out-of-range input is stored at the nearest bound, so 0 becomes the minimum; the interval is
    // saved even when disabled.
    p[AppPreferences.Keys.AUTO_PING_MIN] = intervalMinutes.coerceIn(AppConfig.AUTO_PING_MIN_MINUTES, AppConfig.AUTO_PING_MAX_MINUTES)
}
