/*
 * Exposes the stored session history as a Flow, decoding the JSON list of SessionRecord again on
 * each DataStore snapshot.
 */
package com.alsarix.client.data.local

import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.data.model.SessionRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Session history, decoded from the stored JSON list. */
val AppPreferences.sessions: Flow<List<SessionRecord>>
    get() = object : Flow<List<SessionRecord>> {
        override suspend fun collect(collector: FlowCollector<List<SessionRecord>>) {
            dataStore.data.collect { prefs ->
                val json = prefs[Keys.SESSIONS]
                // The anonymous TypeToken subclass keeps the List<SessionRecord> element type at
                // runtime, which erasure would otherwise lose.
                val list = decodeList<SessionRecord>(json, object : TypeToken<List<SessionRecord>>() {}.type)
                // Emitted in stored order, with no sorting or dedup.
                collector.emit(list)
            }
        }
    }
