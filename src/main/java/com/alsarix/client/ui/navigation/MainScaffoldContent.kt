/*
 * Hosts the app's main navigation graph inside the scaffold's padding, starting at "home". The
 * home screen gets one callback per destination, and each callback pushes a route string onto the
 * shared NavHostController. Every other route is bound to a top-level composable lambda that
 * ignores its back stack entry. Route strings are written both in those callbacks and in the graph
 * registrations, so renaming one place alone leaves a navigate call that matches no registered
 * destination.
 */
package com.alsarix.client.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.alsarix.client.ui.approuting.AppRoutingScreen
import com.alsarix.client.ui.home.HomeScreen
import com.alsarix.client.ui.servers.ConfigsScreen
import com.alsarix.client.ui.stats.StatisticsScreen
import com.alsarix.client.ui.subscription.SubscriptionScreen
import com.alsarix.client.ui.themes.ThemesScreen
import com.alsarix.client.ui.web.AnnouncementsScreen
import com.alsarix.client.ui.web.DnsSettingsScreen
import com.alsarix.client.ui.web.EmergencyClipboardScreen
import com.alsarix.client.ui.web.FreeConfigsScreen
import com.alsarix.client.ui.web.GithubSettingsScreen
import com.alsarix.client.ui.web.SpeedTestScreen
import com.alsarix.client.ui.web.SupportScreen

// Content of each destination other than "home", which needs the nav controller.
private val configsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { ConfigsScreen() }
private val subsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { SubscriptionScreen() }
private val freeContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { FreeConfigsScreen() }
private val emergencyContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { EmergencyClipboardScreen() }
private val statsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { StatisticsScreen() }
private val themesContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { ThemesScreen() }
private val speedtestContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { SpeedTestScreen() }
private val splitContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { AppRoutingScreen() }
private val dnsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { DnsSettingsScreen() }
private val announceContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { AnnouncementsScreen() }
private val githubContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { GithubSettingsScreen() }
private val supportContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { SupportScreen() }

/**
 * Turns each home-screen action into a navigate call with default options, so tapping the same
 * entry twice pushes a second copy of that route onto the back stack.
 */
@Composable
private fun HomeDestination(navController: NavHostController) {
    HomeScreen(
        onOpenConfigs = { navController.navigate("configs") },
        onOpenSubs = { navController.navigate("subs") },
        onOpenStats = { navController.navigate("stats") },
        onOpenThemes = { navController.navigate("themes") },
        onOpenFreeConfigs = { navController.navigate("free") },
        onOpenSpeedTest = { navController.navigate("speedtest") },
        onOpenSplitTunnel = { navController.navigate("split") },
        onOpenSupport = { navController.navigate("support") },
        onOpenDns = { navController.navigate("dns") },
        onOpenAnnouncements = { navController.navigate("announce") },
        onOpenGithub = { navController.navigate("github") },
        onOpenEmergency = { navController.navigate("emergency") },
    )
}

@Composable
internal fun MainScaffoldContent(
    navController: NavHostController,
    padding: PaddingValues,
) {
    // The graph is built on the caller's controller, so the same controller drives both this host
    // and the home callbacks; the padding keeps every destination clear of the scaffold's bars.
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = Modifier.padding(padding),
    ) {
        // Home is registered with an inline lambda because it must capture navController, unlike
        // the other routes.
        composable("home") { HomeDestination(navController) }
        // Passing top-level vals hands the graph the same lambda instance on every recomposition.
        composable("configs", content = configsContent)
        composable("subs", content = subsContent)
        composable("free", content = freeContent)
        composable("emergency", content = emergencyContent)
        composable("stats", content = statsContent)
        composable("themes", content = themesContent)
        composable("speedtest", content = speedtestContent)
        composable("split", content = splitContent)
        composable("support", content = supportContent)
        composable("dns", content = dnsContent)
        composable("announce", content = announceContent)
        composable("github", content = githubContent)
    }
}
