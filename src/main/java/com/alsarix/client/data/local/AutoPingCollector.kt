/*
 * Turns each Preferences snapshot into the AUTO_PING flag for the wrapped collector, reading a
 * missing key as false.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoPingCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.Keys.AUTO_PING] ?: false)
    }
}
