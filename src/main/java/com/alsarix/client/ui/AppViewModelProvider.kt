/*
 * Builds every screen's ViewModel through one shared factory. Each initializer is matched by the
 * ViewModel class requested and builds it from dependencies held in the application's container.
 * The container is reached through the CreationExtras.app() helper below.
 */
package com.alsarix.client.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.alsarix.client.XrayApplication
import com.alsarix.client.ui.approuting.AppRoutingViewModel
import com.alsarix.client.ui.home.HomeViewModel
import com.alsarix.client.ui.login.LoginViewModel
import com.alsarix.client.ui.servers.ServerListViewModel
import com.alsarix.client.ui.stats.StatsViewModel
import com.alsarix.client.ui.subscription.SubscriptionViewModel

object AppViewModelProvider {
    val Factory: ViewModelProvider.Factory = viewModelFactory {
        initializer { ThemeViewModel(app().container.preferences) }
        initializer { SessionViewModel(app().container.authRepository) }
        initializer { LoginViewModel(app().container.authRepository) }
        initializer { HomeViewModel(app().container.profileRepository) }
        initializer { ServerListViewModel(app().container.profileRepository) }
        initializer { StatsViewModel(app().container.profileRepository) }
        initializer { AppRoutingViewModel(app(), app().container.preferences) }
        initializer { SubscriptionViewModel(app().container.profileRepository) }
    }
}

/**
 * Reads the Application from the creation extras. The cast fails if that extra is missing or the
 * application is not an XrayApplication.
 */
internal fun CreationExtras.app(): XrayApplication =
    this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as XrayApplication
