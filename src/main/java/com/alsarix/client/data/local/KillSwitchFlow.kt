/*
 * Exposes the KILL_SWITCH flag as a Flow<Boolean>. Each collection subscribes to the preferences
 * source through a new KillSwitchCollector.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KillSwitchFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(KillSwitchCollector(collector))
    }
}
