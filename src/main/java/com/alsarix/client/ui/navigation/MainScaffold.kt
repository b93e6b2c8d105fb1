/*
 * Builds the logged-in shell and the helpers it uses for moving between screens, opening links and
 * switching the app language. MainScaffold creates the nav controller, drawer state, coroutine
 * scope and language-menu flag once and passes them to the drawer, app bar, bottom bar and
 * content. The current route is read from the back stack and shared by the drawer and the bottom
 * bar. Tab presses go through navigateTab, which keeps one entry per tab on the back stack, while
 * drawer entries go through mainScaffoldGoTo, which pushes on top of the stack.
 */
package com.alsarix.client.ui.navigation

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.alsarix.client.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The logged-in shell: drawer, app bar, bottom bar and the navigation host. The caller owns the
 * theme mode; everything else (drawer, language menu, back stack) is held here.
 */
@Composable
fun MainScaffold(themeMode: ThemeMode, onToggleTheme: () -> Unit) {
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The flag is kept as a MutableState object, not read as a value, so the app bar can both read
    // it and flip it.
    val langMenu = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Reading the back stack as state makes this composable recompose after every navigation, so
    // currentRoute always names the destination on top.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // currentRoute is null until the nav host has placed its first destination.
    val currentRoute = backStackEntry?.destination?.route

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                DrawerSheetContent(currentRoute, scope, drawerState, navController, context).Content()
            }
        }
    ) {
        Scaffold(
            topBar = { MainScaffoldAppBar(scope, drawerState, themeMode, langMenu, context, onToggleTheme) },
            bottomBar = { MainScaffoldBottomBar(currentRoute ?: "home", navController, context) }
        ) { padding ->
            MainScaffoldContent(navController, padding)
        }
    }
}

/**
 * Tab switch: pops back to the graph's start (saving the popped tabs' state), so repeated tab taps
 * never pile up on the back stack, and restores a tab's saved state when it is shown again. Home,
 * the start itself, is only popped back to: its own entry stays, and what was saved above it is
 * not restored.
 */
fun navigateTab(navController: NavHostController, route: String) {
    // findStartDestination follows nested graphs down to the real start destination, so start.id
    // names a screen rather than a graph.
    val start = navController.graph.findStartDestination()
    // Example: with the stack home, configs, settings, tapping home pops configs and settings,
    // saves their state, and leaves home on top.
    if (route == start.route) navController.popBackStack(start.id, inclusive = false, saveState = true)
    else navController.navigate(route) {
        popUpTo(start.id) { saveState = true }
        // A tap on the tab that is already on top does not push a second copy of it.
        launchSingleTop = true
        restoreState = true
    }
}

/** Drawer entry: starts closing the drawer and pushes [route] (once, if already on top). */
fun mainScaffoldGoTo(scope: CoroutineScope, nav: NavHostController, drawerState: DrawerState, route: String) {
    // Closing is launched, not awaited, so navigation happens at once while the drawer is still
    // sliding shut.
    scope.launch { drawerState.close() }
    // Unlike navigateTab, nothing is popped, so back returns to the screen the drawer was opened
    // from.
    nav.navigate(route) { launchSingleTop = true }
}

/** Opens [url] outside the app; a missing handler is ignored. */
fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and starting an
    // activity from a non-Activity context requires a new task.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching drops every exception from startActivity, not just a missing handler, and the
    // caller is not told whether anything opened.
    runCatching { context.startActivity(intent) }
}

/**
 * Sets the platform per-app locale (API 33+); an empty [tag] goes back to the system language.
 * The system recreates the activities with the new locale.
 */
fun setLanguage(context: Context, tag: String) {
    // Below API 33 the call returns without doing anything, so the language stays as it was.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    // If the system service is unavailable, the call also returns without changing anything.
    val manager = context.getSystemService(LocaleManager::class.java) ?: return
    // forLanguageTags takes a comma-separated list of BCP 47 tags, for example "en-US" or "fa,en".
    manager.applicationLocales =
        if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
}

/** One drawer entry: icon, title and subtitle; the selected entry uses the primary container. */
@Composable
fun DrawerCard(title: String, subtitle: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    val container = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val content = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
    // The card is clipped before it is made clickable, so the touch ripple follows the 14 dp
    // rounded corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = container, contentColor = content)
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = if (selected) content else MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1 makes the text column take all the width left after the icon and the
            // spacer.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (selected) content.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** Tonal button with an icon and a (possibly wrapping) label, used for the Telegram links. */
@Composable
fun TelegramButton(text: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The content padding is tighter than the button default, leaving more room for a label that
    // wraps.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
}
