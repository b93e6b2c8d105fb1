/*
 * Maps each Preferences snapshot to an auto-ping minute count. An absent key falls back to
 * AppConfig's default, and the value is clamped into AppConfig's minimum–maximum range, so a
 * stored value below the minimum emits the minimum.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.core.AppConfig
import kotlinx.coroutines.flow.FlowCollector

class AutoPingMinCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val v = value[AppPreferences.Keys.AUTO_PING_MIN] ?: AppConfig.AUTO_PING_DEFAULT_MINUTES
        collector.emit(v.coerceIn(AppConfig.AUTO_PING_MIN_MINUTES, AppConfig.AUTO_PING_MAX_MINUTES))
    }
}
