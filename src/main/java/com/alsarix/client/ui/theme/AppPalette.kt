package com.alsarix.client.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A user-selectable accent palette. Each palette supplies both a light-mode and a dark-mode
 * primary/secondary, so changing the palette changes the app's dominant colour in both themes.
 * Persian display titles.
 */
enum class AppPalette(
    val title: String,
    val darkPrimary: Color,
    val darkSecondary: Color,
    val lightPrimary: Color,
    val lightSecondary: Color,
) {
    /**
     * VIOLET is the default palette in AlsaRixTheme. Its dark colours equal GradientViolet and
     * GradientBlue, so it reproduces the base dark scheme. The title uses a non-breaking hyphen so
     * its two words never wrap apart.
     */
    VIOLET(
        title = "بنفش\u2011آبی",
        darkPrimary = Color(0xFF8B6CFF),
        darkSecondary = Color(0xFF4F8DF7),
        lightPrimary = Color(0xFF6D4AF0),
        lightSecondary = Color(0xFF3B82F6),
    ),
    OCEAN(
        title = "اقیانوس",
        darkPrimary = Color(0xFF38BDF8),
        darkSecondary = Color(0xFF2563EB),
        lightPrimary = Color(0xFF0EA5E9),
        lightSecondary = Color(0xFF1D4ED8),
    ),
    EMERALD(
        title = "زمرد",
        darkPrimary = Color(0xFF34D399),
        darkSecondary = Color(0xFF06B6D4),
        lightPrimary = Color(0xFF059669),
        lightSecondary = Color(0xFF0891B2),
    ),
    SUNSET(
        title = "غروب",
        darkPrimary = Color(0xFFFB923C),
        darkSecondary = Color(0xFFF43F5E),
        lightPrimary = Color(0xFFEA580C),
        lightSecondary = Color(0xFFE11D48),
    ),
    ROSE(
        title = "رز",
        darkPrimary = Color(0xFFF472B6),
        darkSecondary = Color(0xFFA855F7),
        lightPrimary = Color(0xFFDB2777),
        lightSecondary = Color(0xFF9333EA),
    ),
    /**
     * GOLD uses the same shade, 0xFFD97706, for both its dark secondary and its light primary.
     */
    GOLD(
        title = "طلایی",
        darkPrimary = Color(0xFFF59E0B),
        darkSecondary = Color(0xFFD97706),
        lightPrimary = Color(0xFFD97706),
        lightSecondary = Color(0xFFB45309),
    ),
}
