/*
 * Shows a three-page intro with a skip button, page dots and a next/start button, and hands
 * control back through onDone. The page list is fixed and remembered, and a single saved index
 * picks the page, drives the dots and decides the main button's label and action. Skip finishes at
 * once, while the main button steps through the pages and finishes on the last one, so onDone is
 * the only way out.
 */
package com.alsarix.client.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alsarix.client.R

/**
 * Three intro pages with next / skip / start. Storing that onboarding was seen is the caller's job
 * (in onDone).
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // The list is remembered, so it is built once per composition rather than on every
    // recomposition.
    val pages = remember {
        listOf(
            OnboardPage(R.string.onboard_title1, R.string.onboard_desc1, Icons.Filled.VpnLock),
            OnboardPage(R.string.onboard_title2, R.string.onboard_desc2, Icons.Filled.Bolt),
            OnboardPage(R.string.onboard_title3, R.string.onboard_desc3, Icons.Filled.Public),
        )
    }
    // rememberSaveable keeps the page index across configuration changes such as rotation, so the
    // user stays on the same page.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // The index only grows while it is below lastIndex, so it stays within 0..2 and this lookup
    // cannot go out of range.
    val page = pages[index]
    // With three pages, isLast is true only when index is 2.
    val isLast = index == pages.lastIndex

    Column(Modifier.fillMaxSize().padding(24.dp)) {
        // Skip calls onDone directly from any page, without stepping through the remaining pages.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDone, content = skipButtonLabel)
        }

        // Weight 1 lets the page body take all height not used by the skip row, dots and button,
        // and its content is centered inside that space.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A page without an icon shows neither the gradient circle nor the 32 dp spacer under
            // it.
            page.icon?.let { icon ->
                Box(
                    Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(56.dp))
                }
                Spacer(Modifier.height(32.dp))
            }
            Text(
                stringResource(page.titleRes),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(page.descRes),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }

        // Page dots: the current page is a wider pill.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // Each dot is 8 dp high; the current page is 22 dp wide in the primary color, and the
            // others are 8 dp circles in the outline color.
            pages.indices.forEach { i ->
                Box(
                    Modifier
                        .padding(4.dp)
                        .size(width = if (i == index) 22.dp else 8.dp, height = 8.dp)
                        .clip(CircleShape)
                        .background(
                            if (i == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                        )
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // On pages 0 and 1 the button advances the index; on page 2 it calls onDone and leaves the
        // index unchanged.
        Button(
            onClick = { if (isLast) onDone() else index++ },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            // The label switches from next to start at the same moment the action switches to
            // onDone.
            Text(stringResource(if (isLast) R.string.onboard_start else R.string.onboard_next))
        }
    }
}
