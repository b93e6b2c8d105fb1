/*
 * Exposes SMART_CONNECT as a Flow<Boolean>. Every collection reads preference snapshots through
 * SmartConnectCollector, which emits true while the key is unset.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartConnectFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SmartConnectCollector(collector))
    }
}
