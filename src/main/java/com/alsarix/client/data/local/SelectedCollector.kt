/*
 * Forwards the raw SELECTED string from each preferences snapshot. It emits null when the key is
 * absent.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.local.AppPreferences.Keys
import kotlinx.coroutines.flow.FlowCollector

class SelectedCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        collector.emit(value[Keys.SELECTED])
}
