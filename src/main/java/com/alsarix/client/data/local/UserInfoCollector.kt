/*
 * Turns the USER_INFO JSON in each preferences snapshot into a SubscriptionUserInfo, using the
 * Gson instance held by AppPreferences.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.data.model.SubscriptionUserInfo
import kotlinx.coroutines.flow.FlowCollector

class UserInfoCollector(
    private val collector: FlowCollector<SubscriptionUserInfo?>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[Keys.USER_INFO]
        // A missing key and a parse failure both emit null, so downstream cannot tell them apart.
        // Exceptions from fromJson are caught and never reach the collector.
        val parsed = if (json == null) null else runCatching {
            appPreferences.gson.fromJson(json, SubscriptionUserInfo::class.java)
        }.getOrNull()
        collector.emit(parsed)
    }
}
