package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmartConnectCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so smart connect defaults off.
        collector.emit(value[AppPreferences.Keys.SMART_CONNECT] ?: false)
    }
}
