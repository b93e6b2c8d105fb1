/*
 * Emits the five bottom-bar items. Four switch tabs through navigateTab, and one opens an external
 * site. An item is highlighted only when currentRoute exactly equals its route string, so the
 * literal in selected and in the navigateTab call must match.
 */
package com.alsarix.client.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.alsarix.client.R
import com.alsarix.client.core.AppConfig

@Composable
internal fun RowScope.MainScaffoldNavigationItems(currentRoute: String, navController: NavHostController, context: Context) {
    // Example: with currentRoute "subs", only the third item is selected and this one is not.
    NavigationBarItem(
        selected = currentRoute == "home",
        onClick = { navigateTab(navController, "home") },
        icon = { Text("🏠", fontSize = 20.sp) },
        label = { Text(stringResource(R.string.tab_home), fontSize = 11.sp) }
    )
    NavigationBarItem(
        selected = currentRoute == "configs",
        onClick = { navigateTab(navController, "configs") },
        icon = { Text("⚙️", fontSize = 20.sp) },
        label = { Text(stringResource(R.string.tab_configs), fontSize = 11.sp) }
    )
    NavigationBarItem(
        selected = currentRoute == "subs",
        onClick = { navigateTab(navController, "subs") },
        icon = { Text("🔄", fontSize = 20.sp) },
        label = { Text(stringResource(R.string.tab_subs), fontSize = 11.sp) }
    )
    // Opens AppConfig.SITE_LOGIN_URL through openUrl instead of changing routes, so selected is
    // fixed false and this item is never highlighted.
    NavigationBarItem(
        selected = false,
        onClick = { openUrl(context, AppConfig.SITE_LOGIN_URL) },
        icon = { Text("👥", fontSize = 20.sp) },
        label = { Text(stringResource(R.string.tab_site), fontSize = 11.sp) }
    )
    // Labels use stringResource, so each tab name follows the app's current locale.
    NavigationBarItem(
        selected = currentRoute == "free",
        onClick = { navigateTab(navController, "free") },
        icon = { Text("🌐", fontSize = 20.sp) },
        label = { Text(stringResource(R.string.tab_free), fontSize = 11.sp) }
    )
}
