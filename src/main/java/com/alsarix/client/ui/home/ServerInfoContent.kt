/*
 * Draws the home server card's contents from two nullable inputs: a header row for the chosen
 * profile and, only when subscription info exists, a traffic and expiry section. A missing profile
 * shows a placeholder name and no protocol line, while missing subscription info leaves out
 * everything below the header. Formatters turns byte counts and the expiry value into display
 * text.
 */
package com.alsarix.client.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsarix.client.R
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.ui.components.UsageBar
import com.alsarix.client.util.Formatters

/**
 * Content of the server card on the home screen: the active server with its
 * protocol details and, when subscription info is known, traffic usage,
 * remaining traffic and expiry.
 */
@Composable
internal fun ServerInfoContent(
    selected: ProfileConfig?,
    userInfo: SubscriptionUserInfo?
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this column all width not used by the arrow, so a long name is
        // ellipsized instead of pushing the icon off the row.
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.active_server),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                selected?.displayName ?: stringResource(R.string.no_server_selected),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The summary joins the lowercased protocol name, the network and the TLS value with
            // middle dots, leaving out the TLS part when it is blank: network "tcp" with blank tls
            // gives two parts, not three.
            selected?.let { config ->
                val protocol = config.protocol.name.lowercase()
                Text(
                    "$protocol \u00b7 ${config.network}" +
                        if (config.tls.isNotBlank()) " \u00b7 ${config.tls}" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The null content description marks the arrow as decorative for accessibility services.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val info = userInfo
    // Without subscription info the spacer, bar and remaining/expiry row are all skipped.
    if (info != null) {
        Spacer(Modifier.height(12.dp))
        val used = Formatters.bytes(info.used)
        // Unlimited plans report a non-positive total / negative remaining
        val infinity = "\u221e"
        val total = if (info.total > 0L) Formatters.bytes(info.total) else infinity
        UsageBar(
            info.usedFraction,
            stringResource(R.string.used_prefix, used),
            stringResource(R.string.of_total, total)
        )
        Spacer(Modifier.height(8.dp))
        // SpaceBetween pins the remaining text to the left edge and the expiry text to the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                stringResource(
                    R.string.remaining_prefix,
                    if (info.remaining >= 0L) Formatters.bytes(info.remaining) else infinity
                ),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            val daysLeft = Formatters.daysLeft(info.expire)
            // A zero or negative expire means no expiry, and then daysLeft is not used. Otherwise
            // a null daysLeft gives empty text, a negative one shows the expired label, and any
            // value from zero upward, for example 0, fills the days-left string.
            val expiry = if (info.expire <= 0L) {
                stringResource(R.string.no_expiry)
            } else {
                daysLeft?.let {
                    if (it >= 0) stringResource(R.string.days_left, it)
                    else stringResource(R.string.expired)
                } ?: ""
            }
            Text(
                expiry,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
