/*
 * Wraps the tab items in a Material3 NavigationBar, passing through the current route, controller
 * and context.
 */
package com.alsarix.client.ui.navigation

import android.content.Context
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun MainScaffoldBottomBar(currentRoute: String, navController: NavHostController, context: Context) {
    NavigationBar {
        MainScaffoldNavigationItems(currentRoute, navController, context)
    }
}
