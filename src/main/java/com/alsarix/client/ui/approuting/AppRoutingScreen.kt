/*
 * Renders the split-tunnelling list from three flows of AppRoutingViewModel: the installed apps, a
 * loading flag and the set of selected package names. Each row's switch is checked when its
 * package is in the selected set and reports changes through toggle. The header button calls
 * clearAll. While loading, a spinner replaces the list entirely.
 */
package com.alsarix.client.ui.approuting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alsarix.client.R
import com.alsarix.client.ui.AppViewModelProvider
import com.alsarix.client.ui.components.AppCard

/**
 * Split tunnelling: one switch per installed app with network access. The header button clears
 * the list, so every app goes through the VPN again.
 */
@Composable
fun AppRoutingScreen(
    model: AppRoutingViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // All three flows are collected with lifecycle awareness, so collection pauses while the
    // screen is below STARTED.
    val apps by model.apps.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val selected by model.selected.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column the width left over after the button, so long text
            // wraps instead of pushing the button off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.drawer_split),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    stringResource(R.string.drawer_split_sub),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // clearAll takes no arguments; the switches update once the selected flow emits the
            // emptied set.
            TextButton(onClick = model::clearAll, content = AppRoutingScreenSingletons.clearAllButtonLabel)
        }

        Spacer(Modifier.height(12.dp))

        // The list leaves composition while loading, so its scroll position starts fresh after
        // each load.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(top = 32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by package name, so rows keep their state when the list reorders; two apps
                // with the same package name would break LazyColumn's unique-key rule.
                items(apps, key = { it.packageName }) { app ->
                    AppCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(app.label, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                Text(
                                    app.packageName,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1
                                )
                            }
                            // The switch is controlled: checked comes only from the selected set,
                            // so it flips only after the view model updates that set, not on the
                            // tap alone.
                            Switch(
                                checked = app.packageName in selected,
                                onCheckedChange = { model.toggle(app.packageName, it) }
                            )
                        }
                    }
                }
            }
        }
    }
}
