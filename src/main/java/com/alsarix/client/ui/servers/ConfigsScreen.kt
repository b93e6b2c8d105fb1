/*
 * Lists the stored configs grouped by subscription and lets the user select, ping, share, delete
 * and add them, and adjust periodic pinging. ServerListViewModel exposes every list and setting as
 * a flow, and each user action calls back into that model. SessionViewModel is used only for
 * logging out. groupConfigs turns the flat profile list into titled groups that feed one
 * LazyColumn of headers and ConfigRow cards, and pingLabel turns each ping value into a colored
 * label. The only local state is the config whose QR dialog is open, and scanning returns its
 * result through an activity launcher into the same add path as pasting.
 */
package com.alsarix.client.ui.servers

import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alsarix.client.R
import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.ui.AppViewModelProvider
import com.alsarix.client.ui.SessionViewModel
import com.alsarix.client.ui.components.AppCard
import com.alsarix.client.ui.components.clipboardText
import com.alsarix.client.ui.components.QrShareDialog
import com.alsarix.client.ui.theme.Accent
import com.alsarix.client.ui.theme.Danger
import com.alsarix.client.ui.theme.Warning
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Configs grouped by subscription (and "manual"): select, ping, share as QR, delete; add from the
 * clipboard or a QR scan; auto ping; log out.
 */
@Composable
fun ConfigsScreen(
    model: ServerListViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // Each flow is collected only while the screen is at least STARTED; a change in any of them
    // recomposes the screen.
    val profiles by model.profiles.collectAsStateWithLifecycle()
    val subscriptions by model.subscriptions.collectAsStateWithLifecycle()
    val selectedId by model.selectedId.collectAsStateWithLifecycle()
    val pings by model.pings.collectAsStateWithLifecycle()
    val isPinging by model.isPinging.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val autoPing by model.autoPing.collectAsStateWithLifecycle()
    val autoPingMinutes by model.autoPingMinutes.collectAsStateWithLifecycle()
    // The session model comes from the same factory as the list model but is a separate object,
    // used here only for logout.
    val session: SessionViewModel = viewModel(factory = AppViewModelProvider.Factory)
    val context = LocalContext.current
    // A non-null value shows the QR dialog for that config; setting it back to null closes the
    // dialog.
    var qrConfig by remember { mutableStateOf<ProfileConfig?>(null) }

    // Both strings are resolved during composition because stringResource cannot be called inside
    // the remember block or the click lambda that use them.
    val manualTitle = stringResource(R.string.group_manual)
    val noShareLink = stringResource(R.string.no_share_link)
    // Grouping is recomputed only when the profiles, the subscriptions or the manual title change,
    // not on every ping update.
    val groups = remember(profiles, subscriptions, manualTitle) { groupConfigs(profiles, subscriptions, manualTitle) }
    // Same fallback as home: an unknown selection means the first config is the active one.
    val activeId = profiles.firstOrNull { it.id == selectedId }?.id ?: profiles.firstOrNull()?.id
    // Example: with MIN 1 and a stored 0, the label shows 1, and the minus and plus buttons step
    // from 1, not from the stored value.
    val minutes = autoPingMinutes.coerceIn(AppConfig.AUTO_PING_MIN_MINUTES, AppConfig.AUTO_PING_MAX_MINUTES)

    // A cancelled scan returns null contents and adds nothing; any decoded text goes to the same
    // add path as a pasted link.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { it.contents?.let(model::addManualLink) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.configs_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Logout receives the context directly; what it clears and where the app goes next is
            // up to SessionViewModel.
            TextButton(onClick = { session.logout(context) }) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Log out")
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Ping all is disabled while a run is in progress or when there is nothing to ping.
            Button(onClick = { model.pingAll() }, enabled = !isPinging && profiles.isNotEmpty()) {
                if (isPinging) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Icon(Icons.Filled.NetworkCheck, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.ping_all))
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { launchScan(scanLauncher) }) {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = stringResource(R.string.scan_qr))
            }
            // The clipboard text is passed as it is; empty or invalid text is left to
            // addManualLink to handle.
            IconButton(onClick = { model.addManualLink(clipboardText(context)) }) {
                Icon(Icons.Filled.ContentPaste, contentDescription = stringResource(R.string.paste_clipboard))
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Timer,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (autoPing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.auto_ping), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.weight(1f))
            // Changing the interval keeps the current on/off state, and the button is disabled at
            // the lower bound, so the value never goes below MIN.
            IconButton(
                onClick = { model.setAutoPing(autoPing, minutes - 1) },
                enabled = minutes > AppConfig.AUTO_PING_MIN_MINUTES,
            ) { Icon(Icons.Filled.Remove, contentDescription = "−") }
            Text("$minutes ${stringResource(R.string.minutes_suffix)}", style = MaterialTheme.typography.bodyMedium)
            IconButton(
                onClick = { model.setAutoPing(autoPing, minutes + 1) },
                enabled = minutes < AppConfig.AUTO_PING_MAX_MINUTES,
            ) { Icon(Icons.Filled.Add, contentDescription = "+") }
            // Toggling the switch keeps the clamped interval shown in the label.
            Switch(checked = autoPing, onCheckedChange = { model.setAutoPing(it, minutes) })
        }

        // The message card stays until the user closes it, which clears the message in the model.
        message?.let {
            Spacer(Modifier.height(10.dp))
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = { model.clearMessage() }) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        if (profiles.isEmpty()) {
            Text(
                stringResource(R.string.configs_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 24.dp),
            )
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Headers use a "group:" prefix and rows use "groupKey/id", so header and row keys
                // in the LazyColumn never clash.
                groups.forEach { group ->
                    item(key = "group:${group.key}") {
                        Text(
                            group.title,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    items(group.items, key = { "${group.key}/${it.id}" }) { config ->
                        ConfigRow(
                            config = config,
                            selected = config.id == activeId,
                            ping = pings[config.id] ?: config.ping,
                            isPinging = isPinging,
                            onSelect = { model.select(config.id) },
                            onShare = {
                                if (config.rawLink.isNotBlank()) qrConfig = config
                                else Toast.makeText(context, noShareLink, Toast.LENGTH_SHORT).show()
                            },
                            onDelete = { model.remove(config.id) },
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the column, on top of the screen, for as long as qrConfig is
    // set.
    qrConfig?.let { config ->
        QrShareDialog(title = config.displayName, link = config.rawLink, onDismiss = { qrConfig = null })
    }
}

/** One group per subscription that has configs, then the configs of no known subscription. */
private fun groupConfigs(
    profiles: List<ProfileConfig>,
    subscriptions: List<Subscription>,
    manualTitle: String,
): List<ConfigGroup> {
    // The ids are put in a set, so the manual filter can check membership in constant time.
    val subIds = subscriptions.map { it.id }.toSet()
    // Groups follow the order of the subscriptions list, and a config is placed under a
    // subscription only if its subscriptionId matches exactly.
    val bySub = subscriptions.map { sub -> ConfigGroup(sub.id, sub.name, profiles.filter { it.subscriptionId == sub.id }) }
    // The manual group collects configs whose subscriptionId matches no listed subscription,
    // including null or stale ids.
    val manual = ConfigGroup("manual", manualTitle, profiles.filter { it.subscriptionId !in subIds })
    // Example: subscription A with two configs, B with none, and one orphan config give the groups
    // A and manual; B is dropped because it is empty.
    return (bySub + manual).filter { it.items.isNotEmpty() }
}

/**
 * Draws one config card. Tapping the card or its radio button selects it, a ping label is shown
 * when there is one, and there are share and delete buttons.
 */
@Composable
private fun ConfigRow(
    config: ProfileConfig,
    selected: Boolean,
    ping: Int,
    isPinging: Boolean,
    onSelect: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    AppCard(Modifier.clickable(onClick = onSelect)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = onSelect)
            Column(Modifier.weight(1f)) {
                Text(config.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The protocol is shown as its enum constant name in lower case.
                Text(
                    config.protocol.name.lowercase(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // When pingLabel returns null, no label is shown and nothing takes its place.
            pingLabel(ping, isPinging)?.let { (text, color) ->
                Text(text, style = MaterialTheme.typography.labelMedium, color = color)
            }
            IconButton(onClick = onShare) { Icon(Icons.Filled.QrCode, contentDescription = stringResource(R.string.share)) }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete)) }
        }
    }
}

/** >0 is a delay in ms, -1 unknown/pending ("…" while pinging), anything else a timeout. */
@Composable
private fun pingLabel(ping: Int, isPinging: Boolean): Pair<String, Color>? = when {
    // Example: 250 ms shows in Accent, 500 ms in Warning, and 900 ms in Danger.
    ping > 0 -> "$ping ms" to when {
        ping < 300 -> Accent
        ping < 800 -> Warning
        else -> Danger
    }
    // An unknown ping shows "…" only while a ping run is in progress; at any other time the row
    // shows no ping label.
    ping == ProfileConfig.PING_UNKNOWN -> if (isPinging) "…" to MaterialTheme.colorScheme.onSurfaceVariant else null
    else -> stringResource(R.string.ping_timeout) to Danger
}

/**
 * Starts the barcode scanner restricted to QR codes, with the beep off and the screen free to
 * rotate.
 */
private fun launchScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    launcher.launch(
        ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Scan a config QR code")
            setBeepEnabled(false)
            setOrientationLocked(false)
        },
    )
}
