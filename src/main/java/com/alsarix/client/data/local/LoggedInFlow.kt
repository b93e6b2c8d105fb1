/*
 * Maps each preferences snapshot to the logged-in flag, emitting false when the key is absent.
 */
package com.alsarix.client.data.local

import com.alsarix.client.data.local.AppPreferences.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits once per snapshot, so changes to unrelated keys repeat the same value.
 */
val AppPreferences.loggedIn: Flow<Boolean>
    get() = object : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            dataStore.data.collect { prefs ->
                collector.emit(prefs[Keys.LOGGED_IN] ?: false)
            }
        }
    }
