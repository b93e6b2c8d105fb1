/*
 * Holds the route names as compile-time constants whose values match the literals used by the
 * navigation graph; private limits them to this file.
 */
package com.alsarix.client.ui.navigation

/**
 * Route names of the navigation destinations.
 */
private object Routes {
    const val HOME = "home"
    const val CONFIGS = "configs"
    const val SUBS = "subs"
    const val FREE = "free"
    const val EMERGENCY = "emergency"
    const val STATS = "stats"
    const val THEMES = "themes"
    const val SPEEDTEST = "speedtest"
    const val SPLIT = "split"
    const val SUPPORT = "support"
    const val DNS = "dns"
    const val ANNOUNCE = "announce"
    const val GITHUB = "github"
}
