/*
 * Renders the session statistics page from two StateFlows of StatsViewModel: summary holds the
 * totals and daily holds the per-day rows. Both are collected with lifecycle awareness, so
 * collection pauses while the screen is stopped. Everything scrolls in one LazyColumn: a header
 * with the clear action, two rows of two equal-width stat cards, then either a placeholder or one
 * card per day. The clear action only raises a local confirm flag. The dialog shown while that
 * flag is true hands the model and the flag to ClearHistoryButton, and this screen never calls
 * clearHistory itself.
 */
package com.alsarix.client.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.alsarix.client.util.Formatters

/** Session history: totals, per-day usage and a confirmed "clear history". */
@Composable
fun StatisticsScreen(
    model: StatsViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // Both sources are StateFlows, so the first frame already draws their current values instead
    // of waiting for an emission.
    val summary by model.summary.collectAsStateWithLifecycle()
    val daily by model.daily.collectAsStateWithLifecycle()
    // Plain remember rather than rememberSaveable, so an open dialog closes if the activity is
    // recreated.
    val confirm = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Statistics", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Disabled while the summary counts no sessions, so the dialog cannot be opened on
                // an empty history.
                TextButton(onClick = { confirm.value = true }, enabled = summary.sessionCount > 0) {
                    Icon(Icons.Filled.DeleteSweep, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Clear history")
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // weight(1f) on both cards splits the row in half whatever the length of each
                // value.
                StatCard("Sessions", summary.sessionCount.toString(), Modifier.weight(1f))
                // Formatters.duration turns the total milliseconds into HH:MM:SS; for example,
                // 3,725,000 ms shows as 01:02:05.
                StatCard("Duration", Formatters.duration(summary.totalDurationMs), Modifier.weight(1f))
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatCard(stringResource(R.string.upload), Formatters.bytes(summary.totalUpload), Modifier.weight(1f))
                StatCard(stringResource(R.string.download), Formatters.bytes(summary.totalDownload), Modifier.weight(1f))
            }
        }
        item {
            Text("Daily usage", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        }
        // The branch runs inside the LazyColumn builder, so the list switches between the
        // placeholder and the day rows whenever daily emits.
        if (daily.isEmpty()) {
            item { Text("No sessions recorded yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            // Keys must be unique in a lazy list. The labels are unique because StatsViewModel
            // groups sessions by local midnight and formats each group's day once.
            items(daily, key = { it.label }) { day ->
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(day.label, modifier = Modifier.weight(1f))
                        Text(Formatters.bytes(day.bytes), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }

    // Drawn after the list so it overlays it. Tapping outside or pressing Cancel only resets the
    // flag.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("Clear history") },
            text = { Text("Delete all recorded sessions?") },
            confirmButton = { ClearHistoryButton(model, confirm) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Label above a bold value inside an AppCard. The caller's modifier goes to the card, so a weight
 * set inside a Row applies to the whole card.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    AppCard(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}
