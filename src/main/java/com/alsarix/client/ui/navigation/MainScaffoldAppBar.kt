/*
 * Builds the top app bar: a fixed title, a navigation icon driven by the caller's coroutine scope
 * and drawer state, and the language and theme actions. Every theme, language and context argument
 * passes through unchanged to MainScaffoldActions.
 */
package com.alsarix.client.ui.navigation

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsarix.client.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScaffoldAppBar(
    scope: CoroutineScope,
    drawerState: DrawerState,
    themeMode: ThemeMode,
    langMenu: MutableState<Boolean>,
    context: Context,
    onToggleTheme: () -> Unit
) {
    TopAppBar(
        title = { Text("AlsaRix") },
        navigationIcon = { MainScaffoldNavIcon(scope, drawerState)() },
        actions = {
            MainScaffoldActions(
                themeMode = themeMode,
                langMenu = langMenu,
                context = context,
                onToggleTheme = onToggleTheme
            )
        }
    )
}
