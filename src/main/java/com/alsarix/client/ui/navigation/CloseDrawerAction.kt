/*
 * Wraps a DrawerState so that calling the action suspends until the drawer has finished closing.
 */
package com.alsarix.client.ui.navigation

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerAction(
    private val drawerState: DrawerState,
) {
    /**
     * Suspends until the drawer has finished closing, so callers can sequence work after it.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
