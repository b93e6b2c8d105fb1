package com.alsarix.client.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alsarix.client.R
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.TrafficStats
import com.alsarix.client.data.model.VpnState
import com.alsarix.client.service.VpnManager
import com.alsarix.client.ui.AppViewModelProvider
import com.alsarix.client.ui.components.AppCard
import com.alsarix.client.ui.theme.Accent
import com.alsarix.client.ui.theme.Danger
import com.alsarix.client.ui.theme.Warning
import com.alsarix.client.util.Formatters
import kotlinx.coroutines.delay

// Cached constant lambda for refresh button icon
private val refreshIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = stringResource(R.string.refresh_ip),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Home: selected server card, connect button, status, IP / ping / traffic and quick toggles.
 * Only [onOpenConfigs] is used here (the server card); the other callbacks are kept for callers.
 */
@Composable
fun HomeScreen(
    onOpenConfigs: () -> Unit = {},
    onOpenSubs: () -> Unit = {},
    onOpenStats: () -> Unit = {},
    onOpenThemes: () -> Unit = {},
    onOpenFreeConfigs: () -> Unit = {},
    onOpenSpeedTest: () -> Unit = {},
    onOpenSplitTunnel: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    onOpenDns: () -> Unit = {},
    onOpenAnnouncements: () -> Unit = {},
    onOpenGithub: () -> Unit = {},
    onOpenEmergency: () -> Unit = {},
    vm: HomeViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    val context = LocalContext.current
    val stateDelegate = vm.vpnState.collectAsStateWithLifecycle()
    val userInfoDelegate = vm.userInfo.collectAsStateWithLifecycle()
    val boosterDelegate = vm.booster.collectAsStateWithLifecycle()
    val ipInfoDelegate = vm.ipInfo.collectAsStateWithLifecycle()
    val ipLoadingDelegate = vm.ipLoading.collectAsStateWithLifecycle()
    val trafficDelegate = vm.traffic.collectAsStateWithLifecycle()
    val smartConnectDelegate = vm.smartConnect.collectAsStateWithLifecycle()
    val killSwitchDelegate = vm.killSwitch.collectAsStateWithLifecycle()
    val selected by vm.selectedProfile.collectAsStateWithLifecycle()
    val connectedSince by vm.connectedSince.collectAsStateWithLifecycle()
    val lastError by vm.lastError.collectAsStateWithLifecycle()
    val ping by vm.ping.collectAsStateWithLifecycle()
    val state = stateDelegate.value

    // Ticks once a second while connected, so the duration advances.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state) {
        while (state == VpnState.CONNECTED) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    val durationMs =
        if (state == VpnState.CONNECTED && connectedSince > 0L) (now - connectedSince).coerceAtLeast(0L) else 0L

    val statusText = when (state) {
        VpnState.CONNECTED -> stringResource(R.string.status_connected)
        VpnState.CONNECTING -> stringResource(R.string.status_connecting)
        VpnState.STOPPING -> stringResource(R.string.status_stopping)
        VpnState.DISCONNECTED -> stringResource(R.string.status_disconnected)
        VpnState.ERROR -> stringResource(R.string.status_error).let { label ->
            lastError?.takeIf { it.isNotBlank() }?.let { "$label: $it" } ?: label
        }
    }
    val statusColor = when (state) {
        VpnState.CONNECTED -> Accent
        VpnState.CONNECTING, VpnState.STOPPING -> Warning
        VpnState.ERROR -> Danger
        VpnState.DISCONNECTED -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    // null = not measured yet (or measuring), -1 = failed.
    val pingText = when (val p = ping) {
        null -> "—"
        -1 -> stringResource(R.string.ping_timeout)
        else -> "$p ms"
    }
    val pingColor = ping.let { p ->
        when {
            p == null -> MaterialTheme.colorScheme.onSurfaceVariant
            p < 0 -> Danger
            p < 300 -> Accent
            p < 800 -> Warning
            else -> Danger
        }
    }

    // VPN consent: on approval start the selected server (the latest values are read at result time).
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            selected?.let { VpnManager.startVpn(context, it, boosterDelegate.value) }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        HomeScreenContent(
            onNavigateToServers = onOpenConfigs,
            statusText = statusText,
            statusColor = statusColor,
            durationMs = durationMs,
            vm = vm,
            stateDelegate = stateDelegate,
            pingText = pingText,
            pingColor = pingColor,
            selected = selected,
            userInfoDelegate = userInfoDelegate,
            context = context,
            vpnLauncher = vpnLauncher,
            boosterDelegate = boosterDelegate,
            ipInfoDelegate = ipInfoDelegate,
            ipLoadingDelegate = ipLoadingDelegate,
            trafficDelegate = trafficDelegate,
            smartConnectDelegate = smartConnectDelegate,
            killSwitchDelegate = killSwitchDelegate,
        )(this)
    }
}

/**
 * Stops an active tunnel; otherwise starts [selected], asking for VPN consent first when the
 * system needs it (the launcher's result then starts it).
 */
internal fun toggle(
    context: Context,
    selected: ProfileConfig?,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    stateDelegate: State<VpnState>,
    boosterDelegate: State<Boolean>,
) {
    if (stateDelegate.value.isActive) {
        VpnManager.stopVpn(context)
        return
    }
    val profile = selected ?: return
    val consent = VpnService.prepare(context)
    if (consent != null) vpnLauncher.launch(consent)
    else VpnManager.startVpn(context, profile, boosterDelegate.value)
}

/** The big round connect / disconnect button with a soft glow that pulses while active. */
@Composable
fun GlowConnectButton(state: VpnState, enabled: Boolean, onClick: () -> Unit) {
    val color by animateColorAsState(
        if (state == VpnState.CONNECTED) Accent else MaterialTheme.colorScheme.primary,
        label = "connectColor",
    )
    val pulse by rememberInfiniteTransition(label = "glow").animateFloat(
        initialValue = 0.9f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "pulse",
    )
    val active = state.isActive
    val label = when (state) {
        VpnState.CONNECTING -> stringResource(R.string.connecting)
        VpnState.CONNECTED, VpnState.STOPPING -> stringResource(R.string.disconnect)
        else -> stringResource(R.string.connect)
    }
    Box(Modifier.size(210.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(200.dp)
                .graphicsLayer {
                    val s = if (active) pulse else 1f
                    scaleX = s
                    scaleY = s
                }
                .background(Brush.radialGradient(listOf(color.copy(alpha = 0.45f), Color.Transparent)), CircleShape),
        )
        Box(
            Modifier
                .size(150.dp)
                .alpha(if (enabled) 1f else 0.6f)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(color, MaterialTheme.colorScheme.secondary)))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.PowerSettingsNew, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
                Spacer(Modifier.height(4.dp))
                Text(label, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Status dot and text; while [running] also the connection duration. */
@Composable
fun StatusPill(text: String, color: Color, durationMs: Long, running: Boolean) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(color.copy(alpha = 0.15f))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(8.dp))
            Text(
                text,
                color = color,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (running) {
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.duration_prefix, Formatters.duration(durationMs)),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/** Exit IP / ISP (refreshable), ping (tap to measure), and upload / download speeds and totals. */
@Composable
fun StatsBox(
    ipText: String?,
    ispText: String?,
    loading: Boolean,
    onRefreshIp: () -> Unit,
    pingText: String,
    pingColor: Color,
    stats: TrafficStats,
    durationMs: Long,
    connected: Boolean,
    onMeasurePing: () -> Unit,
) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LabeledValue(stringResource(R.string.your_ip), ipText ?: "—", Modifier.weight(1f))
            LabeledValue(stringResource(R.string.isp_label), ispText ?: "—", Modifier.weight(1f))
            if (loading) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(20.dp), strokeWidth = 2.dp)
            } else {
                IconButton(onClick = onRefreshIp, content = refreshIconLambda)
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outline)
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onMeasurePing).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.ping),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            Text(pingText, color = pingColor, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outline)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TrafficCell(
                stringResource(R.string.upload), Icons.Filled.ArrowUpward, stats.uploadSpeed, stats.uploadTotal,
                connected, Modifier.weight(1f),
            )
            TrafficCell(
                stringResource(R.string.download), Icons.Filled.ArrowDownward, stats.downloadSpeed, stats.downloadTotal,
                connected, Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun LabeledValue(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun TrafficCell(label: String, icon: ImageVector, speed: Long, total: Long, connected: Boolean, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = null,
            tint = if (connected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Column {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(Formatters.speed(speed), fontWeight = FontWeight.SemiBold)
            Text(Formatters.bytes(total), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Smart connect, kill switch and booster as three toggle chips. */
@Composable
fun QuickActionsRow(
    smartConnect: Boolean,
    onSmartConnectChanged: (Boolean) -> Unit,
    killSwitch: Boolean,
    onKillSwitchChanged: (Boolean) -> Unit,
    booster: Boolean,
    onBoosterChanged: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ToggleChip(stringResource(R.string.qa_smart), Icons.Filled.AutoAwesome, smartConnect, onSmartConnectChanged, Modifier.weight(1f))
        ToggleChip(stringResource(R.string.qa_kill), Icons.Filled.Shield, killSwitch, onKillSwitchChanged, Modifier.weight(1f))
        ToggleChip(stringResource(R.string.qa_boost), Icons.Filled.Bolt, booster, onBoosterChanged, Modifier.weight(1f))
    }
}

@Composable
private fun ToggleChip(label: String, icon: ImageVector, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier) {
    val fg = if (checked) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = fg, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
