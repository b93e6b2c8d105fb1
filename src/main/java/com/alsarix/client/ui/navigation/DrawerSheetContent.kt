/*
 * Builds the contents of a navigation drawer as one scrolling Compose column: a header with a
 * gradient icon badge and two text lines, ten DrawerCard entries, then a row of two TelegramButton
 * items. DrawerSheetContent holds the current route, a coroutine scope, the drawer state, the nav
 * controller and a context, and Content reads them each time it composes. Each route card compares
 * currentRoute with a fixed route string to set its selected flag, and passes that same string to
 * mainScaffoldGoTo when clicked. The app update card and both buttons instead launch
 * drawerState.close() in scope and hand an AppConfig URL to openUrl.
 */
package com.alsarix.client.ui.navigation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alsarix.client.R
import com.alsarix.client.core.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All constructor values are plain vals, not Compose state, so the highlighted card changes only
 * when the caller passes a new currentRoute in a new instance and Content composes again.
 */
class DrawerSheetContent(
    private val currentRoute: String?,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val nav: NavHostController,
    private val context: Context
) {
    /**
     * Must be called from inside a composition; it reads MaterialTheme and string resources from
     * there.
     */
    @Composable
    fun Content() {
        // verticalScroll keeps the header, all ten cards and the button row reachable on short
        // screens, and rememberScrollState keeps the scroll position across recompositions.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clip comes before background so the gradient is painted only inside the 16dp
                // rounded shape; with the order swapped, the square corners of the gradient would
                // show.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary,
                                    MaterialTheme.colorScheme.secondary,
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A null contentDescription makes accessibility services skip this icon, and
                    // the white tint stays the same whatever theme colors the gradient uses.
                    Icon(Icons.Filled.Bolt, contentDescription = null, tint = Color.White)
                }

                Spacer(Modifier.width(12.dp))

                // App name and menu caption are stacked in a Column so they sit together to the
                // right of the badge.
                Column {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stringResource(R.string.app_menu),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(Modifier.height(18.dp))

            // remember keyed on scope, drawerState and nav reuses one click lambda across
            // recompositions until one of those three objects changes; the route string is a
            // constant inside the lambda, so it needs no key.
            DrawerCard(
                title = stringResource(R.string.drawer_announce),
                subtitle = stringResource(R.string.drawer_announce_sub),
                icon = Icons.Filled.Campaign,
                selected = currentRoute == "announce",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "announce") }
                }
            )

            // With currentRoute "stats" only this card is selected; when currentRoute is null
            // every equality check fails and no card is highlighted.
            DrawerCard(
                title = stringResource(R.string.drawer_stats),
                subtitle = stringResource(R.string.drawer_stats_sub),
                icon = Icons.Filled.Insights,
                selected = currentRoute == "stats",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "stats") }
                }
            )

            DrawerCard(
                title = stringResource(R.string.drawer_themes),
                subtitle = stringResource(R.string.drawer_themes_sub),
                icon = Icons.Filled.Palette,
                selected = currentRoute == "themes",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "themes") }
                }
            )

            DrawerCard(
                title = stringResource(R.string.drawer_speedtest),
                subtitle = stringResource(R.string.drawer_speedtest_sub),
                icon = Icons.Filled.Speed,
                selected = currentRoute == "speedtest",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "speedtest") }
                }
            )

            // The route "split" pairs with an auto-mirrored icon, so the arrow flips in
            // right-to-left layouts.
            DrawerCard(
                title = stringResource(R.string.drawer_split),
                subtitle = stringResource(R.string.drawer_split_sub),
                icon = Icons.AutoMirrored.Filled.AltRoute,
                selected = currentRoute == "split",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "split") }
                }
            )

            DrawerCard(
                title = stringResource(R.string.drawer_dns),
                subtitle = stringResource(R.string.drawer_dns_sub),
                icon = Icons.Filled.Router,
                selected = currentRoute == "dns",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "dns") }
                }
            )

            DrawerCard(
                title = stringResource(R.string.drawer_github),
                subtitle = stringResource(R.string.drawer_github_sub),
                icon = Icons.Filled.Code,
                selected = currentRoute == "github",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "github") }
                }
            )

            // Same pattern as the other route cards, with "emergency" used both for the selected
            // check and for the click target.
            DrawerCard(
                title = stringResource(R.string.drawer_emergency),
                subtitle = stringResource(R.string.drawer_emergency_sub),
                icon = Icons.Filled.Emergency,
                selected = currentRoute == "emergency",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "emergency") }
                }
            )

            // Selected is always false because this card opens a URL instead of a route; its
            // lambda is keyed on context in place of nav, since nav is never used here.
            DrawerCard(
                title = stringResource(R.string.drawer_app_update),
                subtitle = stringResource(R.string.drawer_app_update_sub),
                icon = Icons.Filled.SystemUpdate,
                selected = false,
                onClick = remember(scope, drawerState, context) {
                    {
                        // launch returns at once, so openUrl runs in the same click without
                        // waiting for the drawer close animation to finish.
                        scope.launch { drawerState.close() }
                        openUrl(context, AppConfig.APP_UPDATE_URL)
                    }
                }
            )

            // Support is the last route card; its selected check and click target both use
            // "support".
            DrawerCard(
                title = stringResource(R.string.drawer_support),
                subtitle = stringResource(R.string.drawer_support_sub),
                icon = Icons.Filled.SupportAgent,
                selected = currentRoute == "support",
                onClick = remember(scope, drawerState, nav) {
                    { mainScaffoldGoTo(scope, nav, drawerState, "support") }
                }
            )

            Spacer(Modifier.height(10.dp))
            // spacedBy puts a 10dp gap between the two buttons; for example a 300dp-wide row
            // leaves 290dp, which the two weight(1f) buttons split into 145dp each.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Modifier.weight comes from RowScope, so this modifier can only be built inside
                // this Row.
                TelegramButton(
                    text = stringResource(R.string.telegram_channel),
                    icon = Icons.Filled.Campaign,
                    modifier = Modifier.weight(1f),
                    onClick = remember(scope, drawerState, context) {
                        {
                            // The close runs in scope while openUrl is called right after with the
                            // channel URL, in the same order as the app update card.
                            scope.launch { drawerState.close() }
                            openUrl(context, AppConfig.TELEGRAM_CHANNEL_URL)
                        }
                    }
                )

                // Same shape as the channel button, with the bot URL and a different icon; both
                // lambdas are keyed on scope, drawerState and context.
                TelegramButton(
                    text = stringResource(R.string.telegram_bot),
                    icon = Icons.Filled.SmartToy,
                    modifier = Modifier.weight(1f),
                    onClick = remember(scope, drawerState, context) {
                        {
                            scope.launch { drawerState.close() }
                            openUrl(context, AppConfig.TELEGRAM_BOT_URL)
                        }
                    }
                )
            }
        }
    }
}
