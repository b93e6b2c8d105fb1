/*
 * Forwards the KILL_SWITCH flag from each Preferences snapshot downstream. An absent key reads as
 * false, so the switch starts off.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class KillSwitchCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.Keys.KILL_SWITCH] ?: false)
    }
}
