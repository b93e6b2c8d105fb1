package com.alsarix.client.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Base dark roles. AlsaRixTheme replaces primary and secondary with the chosen palette's colours.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = DarkPrimary,
    onPrimary = Color.White,
    primaryContainer = PrimaryDark,
    onPrimaryContainer = Color.White,
    secondary = GradientBlue,
    onSecondary = Color.White,
    background = DarkBackground,
    onBackground = DarkOnSurface,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceMuted,
    error = Danger,
    onError = Color.White,
    outline = DarkOutline
)

private val LightColors: ColorScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE6DEFD),
    onPrimaryContainer = Color(0xFF2A1A6B),
    secondary = GradientBlue,
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = LightOnSurface,
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceMuted,
    error = Danger,
    onError = Color.White,
    outline = LightOutline
)

@Composable
fun AlsaRixTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    palette: AppPalette = AppPalette.VIOLET,
    content: @Composable () -> Unit
) {
    // SYSTEM reads the device setting during composition, so the theme follows it when the
    // configuration changes.
    val useDark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }
    // Map the chosen palette's primary/secondary onto the active mode's base scheme.
    val base = if (useDark) DarkColors else LightColors
    val primary = if (useDark) palette.darkPrimary else palette.lightPrimary
    val secondary = if (useDark) palette.darkSecondary else palette.lightSecondary
    // copy keeps every other base role. The base secondary, GradientBlue, never reaches
    // MaterialTheme because the palette's colour always replaces it. The light container is a
    // pale tint of the palette's primary, so the dark onPrimaryContainer text stays readable.
    val colors = base.copy(
        primary = primary,
        secondary = secondary,
        primaryContainer = if (useDark) primary else primary.copy(alpha = 0.2f).compositeOver(base.surface)
    )

    // Tell the system bars whether to draw light or dark icons to contrast the chosen theme.
    val view = LocalView.current
    // Previews have no Activity window, so the bar update is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each committed composition, so the bar icons track mode changes.
        SideEffect {
            // If the context is not an Activity, such as a wrapper, the bars are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val insets = WindowCompat.getInsetsController(window, view)
            // Light appearance means dark icons, chosen only when the light theme is active.
            insets.isAppearanceLightStatusBars = !useDark
            insets.isAppearanceLightNavigationBars = !useDark
        }
    }

    MaterialTheme(
        colorScheme = colors,
        typography = appTypography,
        content = content
    )
}
