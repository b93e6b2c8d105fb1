/*
 * Draws an 8 dp determinate progress bar with rounded corners, then a row holding two small labels
 * at opposite edges. Only fraction changes the bar; the labels are shown exactly as passed.
 */
package com.alsarix.client.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A usage bar (empty when [fraction] is null, i.e. unlimited/unknown) with two labels below it. */
@Composable
fun UsageBar(fraction: Float?, leftLabel: String, rightLabel: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        // The value is clamped: 1.4 draws a full bar, while -0.2 and null both draw an empty one.
        LinearProgressIndicator(
            progress = { (fraction ?: 0f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        // SpaceBetween puts leftLabel at the start and rightLabel at the end of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(leftLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(rightLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
