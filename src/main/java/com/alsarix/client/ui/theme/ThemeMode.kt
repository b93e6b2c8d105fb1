package com.alsarix.client.ui.theme

/** User-selectable appearance mode: follow the device, or force light/dark. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
