package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.data.model.ProfileConfig
import kotlinx.coroutines.flow.FlowCollector

class ProfilesCollector<T : Any>(
    private val collector: FlowCollector<List<ProfileConfig>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    /**
     * A non-Preferences value throws ClassCastException. The anonymous TypeToken keeps the
     * List<ProfileConfig> element type for decoding.
     */
    override suspend fun emit(value: T) =
        collector.emit(appPreferences.decodeList((value as Preferences)[Keys.PROFILES], object : TypeToken<List<ProfileConfig>>() {}.type))
}
