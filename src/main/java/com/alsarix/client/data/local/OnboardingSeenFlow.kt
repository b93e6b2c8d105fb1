package com.alsarix.client.data.local

import com.alsarix.client.data.local.AppPreferences.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether onboarding has been seen; false when nothing is stored. */
val AppPreferences.onboardingSeen: Flow<Boolean>
    get() = object : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            // Emits on every preferences change, including unrelated keys, so collectors may
            // receive the same value repeatedly.
            dataStore.data.collect { prefs ->
                collector.emit(prefs[Keys.ONBOARDING_SEEN] ?: false)
            }
        }
    }
