/*
 * Exposes the stored subscription user info as a Flow. Every collect call runs a separate upstream
 * collection and emits one possibly null value for each snapshot.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.model.SubscriptionUserInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserInfoFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<SubscriptionUserInfo?> {
    override suspend fun collect(collector: FlowCollector<SubscriptionUserInfo?>) {
        upstream.collect(UserInfoCollector(collector, appPreferences))
    }
}
