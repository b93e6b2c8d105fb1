/*
 * Exposes the stored subscriptions as a Flow. Every collect call starts a separate upstream
 * collection through a new SubscriptionsCollector.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.model.Subscription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscriptionsFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<List<Subscription>> {
    override suspend fun collect(collector: FlowCollector<List<Subscription>>) {
        // Suspends until upstream completes or the caller is cancelled.
        upstream.collect(SubscriptionsCollector(collector, appPreferences))
    }
}
