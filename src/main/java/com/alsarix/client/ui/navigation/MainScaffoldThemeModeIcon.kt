/*
 * Shows one icon for the current ThemeMode, picking the image and its Persian accessibility label
 * together in a single when expression.
 */
package com.alsarix.client.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.alsarix.client.ui.theme.ThemeMode

internal class MainScaffoldThemeModeIcon(
    private val themeMode: ThemeMode,
) {
    @Composable
    operator fun invoke() {
        // The when has no else branch, so each ThemeMode value must have its own branch here, or
        // this will not compile.
        val (icon, label) = when (themeMode) {
            ThemeMode.SYSTEM -> Icons.Filled.BrightnessAuto to "حالت خودکار"
            ThemeMode.LIGHT -> Icons.Filled.LightMode to "حالت روز"
            ThemeMode.DARK -> Icons.Filled.DarkMode to "حالت شب"
        }
        Icon(imageVector = icon, contentDescription = label)
    }
}
