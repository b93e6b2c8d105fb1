/*
 * Builds a UserSession from separate preference keys on each DataStore snapshot, and emits null
 * when no connection URL is stored.
 */
package com.alsarix.client.data.local

import com.alsarix.client.data.local.AppPreferences.Keys
import com.alsarix.client.data.model.UserSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The stored session, or null when neither a panel URL nor a subscription URL is set. */
val AppPreferences.userSession: Flow<UserSession?>
    get() = object : Flow<UserSession?> {
        override suspend fun collect(collector: FlowCollector<UserSession?>) {
            dataStore.data.collect { prefs ->
                val url = prefs[Keys.PANEL_URL]
                // A session exists if either URL is non-blank; for example, a blank panel URL with
                // a subscription URL set still yields a session with an empty panelUrl.
                val session = if (url.isNullOrBlank() && prefs[Keys.SUB_URL].isNullOrBlank()) {
                    null
                } else {
                    // A missing username or token becomes an empty string, while subscriptionUrl
                    // is passed through as stored, even if it is blank.
                    UserSession(
                        panelUrl = url.orEmpty(),
                        username = prefs[Keys.USERNAME].orEmpty(),
                        token = prefs[Keys.TOKEN].orEmpty(),
                        subscriptionUrl = prefs[Keys.SUB_URL],
                    )
                }
                collector.emit(session)
            }
        }
    }
