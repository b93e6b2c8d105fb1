package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.data.model.Subscription
import kotlinx.coroutines.flow.FlowCollector

class SubscriptionsCollector<T : Any>(
    private val collector: FlowCollector<List<Subscription>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    /**
     * Throws ClassCastException if upstream emits anything but Preferences. The anonymous
     * TypeToken keeps the List<Subscription> element type for decoding.
     */
    override suspend fun emit(value: T) =
        collector.emit(appPreferences.decodeList((value as Preferences)[Keys.SUBSCRIPTIONS], object : TypeToken<List<Subscription>>() {}.type))
}
