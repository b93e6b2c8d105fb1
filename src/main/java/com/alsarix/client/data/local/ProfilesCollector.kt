/*
 * Maps each preferences snapshot to a profile list. The possibly absent PROFILES entry and the
 * list type are passed to AppPreferences.decodeList, and the result is forwarded downstream.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.data.model.ProfileConfig
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state of its own and emits exactly once for each upstream snapshot it receives.
 */
class ProfilesCollector(
    private val collector: FlowCollector<List<ProfileConfig>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    /**
     * The anonymous TypeToken keeps the List<ProfileConfig> element type for decoding.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(appPreferences.decodeList(value[Keys.PROFILES], object : TypeToken<List<ProfileConfig>>() {}.type))
}
