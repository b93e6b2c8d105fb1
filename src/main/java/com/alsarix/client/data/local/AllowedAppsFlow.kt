/*
 * Exposes the allowed app package list as a Flow of sets, decoding the stored JSON string again on
 * each DataStore snapshot, so every collector runs its own collection of dataStore.data.
 */
package com.alsarix.client.data.local

import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.local.AppPreferences.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Allowed app packages, decoded from the stored JSON list. */
val AppPreferences.allowedApps: Flow<Set<String>>
    get() = object : Flow<Set<String>> {
        override suspend fun collect(collector: FlowCollector<Set<String>>) {
            dataStore.data.collect { prefs ->
                val json = prefs[Keys.ALLOWED_APPS]
                val list = decodeList<String>(json, object : TypeToken<List<String>>() {}.type)
                // Converting to a set drops any duplicate package names in the stored list.
                collector.emit(list.toSet())
            }
        }
    }
