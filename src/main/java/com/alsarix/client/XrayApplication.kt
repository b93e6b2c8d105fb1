/*
 * Creates the dependency container and initialises the core manager when the process starts,
 * before any activity can read the container. Screens reach the shared dependencies by casting the
 * application to this class.
 */
package com.alsarix.client

import android.app.Application
import android.content.Context
import com.alsarix.client.core.XrayCoreManager
import com.alsarix.client.data.local.AppPreferences
import com.alsarix.client.data.remote.SubscriptionFetcher
import com.alsarix.client.data.repository.AuthRepository
import com.alsarix.client.data.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app's single set of dependencies; both repositories share one fetcher and one store. */
class AppContainer(context: Context) {
    val preferences = AppPreferences(context)
    val fetcher = SubscriptionFetcher()
    val profileRepository = ProfileRepository(preferences, fetcher)
    /**
     * Both repositories receive the same preferences and fetcher instances rather than building
     * their own.
     */
    val authRepository = AuthRepository(preferences, fetcher)
}

class XrayApplication : Application() {

    /**
     * Assigned in onCreate; reading it before then throws, as with any uninitialised lateinit.
     */
    lateinit var container: AppContainer
        private set

    /** Outlives screens and the service, e.g. for writing session history after a stop. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        XrayCoreManager.init(this)
    }
}
