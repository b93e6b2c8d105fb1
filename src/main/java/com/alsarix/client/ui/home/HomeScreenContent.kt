/*
 * Lays out the home screen body in order: a profile card that opens the server list, the connect
 * button, a status pill, a stats box and the quick-action toggles. HomeScreenContent is built from
 * plain values, State holders and HomeViewModel, and invoke is called inside a BoxWithConstraints.
 * Small top-level helpers read each State's value at the point of use, so only composables that
 * read a holder depend on it. Events go to HomeViewModel, or to toggle for connecting.
 */
package com.alsarix.client.ui.home

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.data.model.TrafficStats
import com.alsarix.client.data.model.VpnState
import com.alsarix.client.ui.components.AppCard
import com.alsarix.client.util.IpInfoFetcher

// HomeScreen helpers
@Composable
private fun homeScreenCardContent(
    selected: ProfileConfig?,
    userInfoDelegate: State<SubscriptionUserInfo?>,
) {
    // Subscription info is read here rather than in invoke, so the read is registered in this
    // composable's scope.
    ServerInfoContent(selected, userInfo(userInfoDelegate))
}

/**
 * Each helper reads State.value at its call site, so the composable that calls it subscribes to
 * that state.
 */
private fun vpnState(delegate: State<VpnState>): VpnState = delegate.value
private fun userInfo(delegate: State<SubscriptionUserInfo?>): SubscriptionUserInfo? = delegate.value
private fun ipInfo(delegate: State<IpInfoFetcher.IpInfo?>): IpInfoFetcher.IpInfo? = delegate.value
private fun ipLoading(delegate: State<Boolean>): Boolean = delegate.value
private fun traffic(delegate: State<TrafficStats>): TrafficStats = delegate.value
private fun smartConnect(delegate: State<Boolean>): Boolean = delegate.value
private fun killSwitch(delegate: State<Boolean>): Boolean = delegate.value
private fun booster(delegate: State<Boolean>): Boolean = delegate.value

// Reads the VPN state when invoked, not when the callback is created
private fun refreshIp(vm: HomeViewModel, stateDelegate: State<VpnState>) {
    // Example: in CONNECTED this passes true to refreshIpInfo; in every other state it passes
    // false.
    vm.refreshIpInfo(stateDelegate.value == VpnState.CONNECTED)
}

/**
 * Plain values such as statusText, pingText and durationMs are fixed for the life of an instance.
 * Only the State parameters pick up new values when read during composition.
 */
class HomeScreenContent(
    private val onNavigateToServers: () -> Unit,
    private val statusText: String,
    private val statusColor: Color,
    private val durationMs: Long,
    private val vm: HomeViewModel,
    private val stateDelegate: State<VpnState>,
    private val pingText: String,
    private val pingColor: Color,
    private val selected: ProfileConfig?,
    private val userInfoDelegate: State<SubscriptionUserInfo?>,
    private val context: Context,
    private val vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val boosterDelegate: State<Boolean>,
    private val ipInfoDelegate: State<IpInfoFetcher.IpInfo?>,
    private val ipLoadingDelegate: State<Boolean>,
    private val trafficDelegate: State<TrafficStats>,
    private val smartConnectDelegate: State<Boolean>,
    private val killSwitchDelegate: State<Boolean>,
) {
    /**
     * Takes the BoxWithConstraintsScope so maxHeight is available. With heightIn(min = maxHeight),
     * the column is at least as tall as the viewport, so Arrangement.Center centres short content
     * while verticalScroll still lets taller content scroll.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope): Unit = with(scope) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                AppCard(
                    modifier = Modifier.clickable(onClick = remember(onNavigateToServers) { { onNavigateToServers() } })
                ) {
                    homeScreenCardContent(selected, userInfoDelegate)
                }

                Spacer(Modifier.height(24.dp))

                // The full-width Box centres the button horizontally inside the column.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The button is disabled when no profile is selected and during CONNECTING or
                    // STOPPING, so taps are ignored mid-transition.
                    GlowConnectButton(
                        state = vpnState(stateDelegate),
                        enabled = selected != null && vpnState(stateDelegate) != VpnState.CONNECTING && vpnState(stateDelegate) != VpnState.STOPPING,
                        onClick = remember(context, selected, vpnLauncher, stateDelegate, boosterDelegate) { { toggle(context, selected, vpnLauncher, stateDelegate, boosterDelegate) } },
                    )
                }

                Spacer(Modifier.height(14.dp))
                // The duration runs only in CONNECTED, not during CONNECTING or STOPPING.
                StatusPill(statusText, statusColor, durationMs, running = vpnState(stateDelegate) == VpnState.CONNECTED)

                Spacer(Modifier.height(18.dp))
                // ip and isp both come from the same IpInfo value and are both null when that
                // value is null.
                StatsBox(
                    ipText = ipInfo(ipInfoDelegate)?.ip,
                    ispText = ipInfo(ipInfoDelegate)?.isp,
                    loading = ipLoading(ipLoadingDelegate),
                    onRefreshIp = remember(vm, stateDelegate) { { refreshIp(vm, stateDelegate) } },
                    pingText = pingText,
                    pingColor = pingColor,
                    stats = traffic(trafficDelegate),
                    durationMs = durationMs,
                    connected = vpnState(stateDelegate) == VpnState.CONNECTED,
                    onMeasurePing = remember(vm) { { vm.measurePing() } },
                )

                Spacer(Modifier.height(12.dp))
                // Each toggle shows its holder's current value and sends changes straight to the
                // matching setter; nothing is kept locally, so a switch moves only when its State
                // changes.
                QuickActionsRow(
                    smartConnect = smartConnect(smartConnectDelegate),
                    onSmartConnectChanged = remember(vm) { { vm.setSmartConnect(it) } },
                    killSwitch = killSwitch(killSwitchDelegate),
                    onKillSwitchChanged = remember(vm) { { vm.setKillSwitch(it) } },
                    booster = booster(boosterDelegate),
                    onBoosterChanged = remember(vm) { { vm.setBooster(it) } },
                )
            }

    }
}
