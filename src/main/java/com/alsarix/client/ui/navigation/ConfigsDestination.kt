/*
 * Shows HomeScreen for the configs destination; its onOpenConfigs callback switches back to the
 * "configs" tab through navigateTab.
 */
package com.alsarix.client.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alsarix.client.ui.home.HomeScreen

@Composable
internal fun AnimatedContentScope.ConfigsDestination(entry: NavBackStackEntry, navController: NavHostController) {
    HomeScreen(onOpenConfigs = { navigateTab(navController, "configs") })
}
