package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.local.AppPreferences.Keys
import kotlinx.coroutines.flow.FlowCollector

class SelectedCollector<T : Any>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    /**
     * Preferences.get returns null for an absent key, and that null is passed downstream.
     */
    override suspend fun emit(value: T) =
        collector.emit((value as Preferences)[Keys.SELECTED])
}
