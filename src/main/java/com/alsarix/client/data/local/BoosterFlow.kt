/*
 * Exposes the BOOSTER flag as a Flow<Boolean>. Each collection reads the preferences source
 * through a new BoosterCollector.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BoosterFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BoosterCollector(collector))
    }
}
