/*
 * Exposes the stored profiles as a Flow. Every collect call starts its own collection of the
 * upstream preferences flow, using a new ProfilesCollector.
 */
package com.alsarix.client.data.local

import androidx.datastore.preferences.core.Preferences
import com.alsarix.client.data.model.ProfileConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfilesFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<List<ProfileConfig>> {
    override suspend fun collect(collector: FlowCollector<List<ProfileConfig>>) {
        // Suspends until upstream completes or the caller is cancelled.
        upstream.collect(ProfilesCollector(collector, appPreferences))
    }
}
