/*
 * Forwards the BOOSTER flag from every Preferences snapshot to the wrapped collector, emitting
 * false when the key is unset.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BoosterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.Keys.BOOSTER] ?: false)
    }
}
