/*
 * Exposes the clamped auto-ping interval as a Flow<Int>. Each collection runs the preferences
 * source through a new AutoPingMinCollector.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoPingMinFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AutoPingMinCollector(collector))
    }
}
