package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmartConnectCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as true, so smart connect defaults on, as in AppPreferences.
        collector.emit(value[AppPreferences.Keys.SMART_CONNECT] ?: true)
    }
}
