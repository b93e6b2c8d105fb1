/*
 * Draws the menu button that opens the navigation drawer. DrawerState.open suspends and the click
 * handler cannot, so the handler launches open in the scope the caller supplies.
 */
package com.alsarix.client.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainScaffoldNavIcon(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { scope.launch { drawerState.open() } },
        ) {
            Icon(Icons.Default.Menu, contentDescription = "")
        }
    }
}
