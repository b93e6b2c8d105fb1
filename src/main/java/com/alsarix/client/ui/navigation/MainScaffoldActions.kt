/*
 * Draws the top bar's trailing actions, a language button with its dropdown and a theme toggle.
 * The caller's langMenu state is shared: the button sets it true, dismissal sets it false, and it
 * is also handed to MainScaffoldLanguageMenu.
 */
package com.alsarix.client.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.alsarix.client.ui.theme.ThemeMode

@Composable
internal fun RowScope.MainScaffoldActions(
    themeMode: ThemeMode,
    langMenu: MutableState<Boolean>,
    context: Context,
    onToggleTheme: () -> Unit
) {
    // Language picker; the Box anchors the dropdown to its button
    Box {
        IconButton(onClick = { langMenu.value = true }) {
            Text("🌐", fontSize = 18.sp)
        }
        DropdownMenu(expanded = langMenu.value, onDismissRequest = { langMenu.value = false }) {
            // The menu content is built from context and langMenu, then invoked inside the
            // dropdown's scope.
            with(MainScaffoldLanguageMenu(context, langMenu)) { invoke() }
        }
    }
    // Theme toggle
    IconButton(onClick = onToggleTheme) {
        // The icon content is built from the current themeMode and invoked right away.
        MainScaffoldThemeModeIcon(themeMode)()
    }
}
