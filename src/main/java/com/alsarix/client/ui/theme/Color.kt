package com.alsarix.client.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette — violet/indigo primary with a green accent.

// Violet ↔ Blue gradient stops.
val GradientViolet = Color(0xFF8B6CFF)
/**
 * These stops are the same values as VIOLET's dark primary and secondary.
 */
val GradientBlue = Color(0xFF4F8DF7)

// Deeper versions of the gradient stops.
val GradientVioletDim = Color(0xFF584C8C)
val GradientBlueDim = Color(0xFF38507F)

// ---- Design tokens split by theme ----
// Dark
val DarkBackground = Color(0xFF0B0A12)
val DarkSurface = Color(0xFF16131F)
val DarkSurfaceVariant = Color(0xFF221D33)
val DarkOnSurface = Color(0xFFECEAF6)
val DarkOnSurfaceMuted = Color(0xFF9A92B3)
val DarkOutline = Color(0xFF302A45)
/**
 * Same value as GradientViolet.
 */
val DarkPrimary = Color(0xFF8B6CFF)

// Light
val LightBackground = Color(0xFFF4F2FC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFEDE9FA)
val LightOnSurface = Color(0xFF1B1730)
val LightOnSurfaceMuted = Color(0xFF6B6385)
val LightOutline = Color(0xFFE3DDF4)
val LightPrimary = Color(0xFF6D4AF0)

// Theme-agnostic accents
val Accent = Color(0xFF22C55E)
val Danger = Color(0xFFF43F5E)
val Warning = Color(0xFFF59E0B)

// Fixed primaries plus aliases locked to the DARK palette.
val Primary = Color(0xFF7C5CFC)
val PrimaryDark = Color(0xFF5B3FD6)
/**
 * These stay on dark values even in light mode, unlike MaterialTheme.colorScheme.
 */
val Background = DarkBackground
val Surface = DarkSurface
val SurfaceVariant = DarkSurfaceVariant
val OnSurface = DarkOnSurface
val OnSurfaceMuted = DarkOnSurfaceMuted
val Outline = DarkOutline
