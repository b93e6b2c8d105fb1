/*
 * Exposes AUTO_UPDATE_SUBS as a Flow<Boolean>. Each collection routes preference snapshots through
 * AutoUpdateSubsCollector, so an unset key emits true.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoUpdateSubsFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AutoUpdateSubsCollector(collector))
    }
}
