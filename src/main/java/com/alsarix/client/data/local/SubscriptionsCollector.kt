/*
 * Maps each preferences snapshot to a subscription list. The possibly absent SUBSCRIPTIONS entry
 * and the list type are passed to AppPreferences.decodeList, and the result is forwarded
 * downstream.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.data.model.Subscription
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state of its own and emits exactly once for each upstream snapshot, mirroring
 * ProfilesCollector.
 */
class SubscriptionsCollector(
    private val collector: FlowCollector<List<Subscription>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    /**
     * The anonymous TypeToken keeps the List<Subscription> element type for decoding.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(appPreferences.decodeList(value[Keys.SUBSCRIPTIONS], object : TypeToken<List<Subscription>>() {}.type))
}
