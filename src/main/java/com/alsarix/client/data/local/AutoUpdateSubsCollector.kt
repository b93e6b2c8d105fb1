package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoUpdateSubsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent AUTO_UPDATE_SUBS key maps to true, as in AppPreferences: the option starts on.
        collector.emit(value[AppPreferences.Keys.AUTO_UPDATE_SUBS] ?: true)
    }
}
