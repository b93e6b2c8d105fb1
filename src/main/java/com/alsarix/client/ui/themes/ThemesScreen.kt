/*
 * Lets the user pick a theme mode and an accent palette, reading both from ThemeViewModel flows
 * and writing back through setThemeMode and setPalette. Each option is a whole row made selectable
 * with the radio-button role. The screen holds no selection state of its own and simply redraws
 * when the flows emit. Palette swatches use each palette's light or dark primary, depending on the
 * mode in effect, so the preview matches what that mode shows.
 */
package com.alsarix.client.ui.themes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alsarix.client.ui.AppViewModelProvider
import com.alsarix.client.ui.ThemeViewModel
import com.alsarix.client.ui.components.AppCard
import com.alsarix.client.ui.theme.AppPalette
import com.alsarix.client.ui.theme.ThemeMode

/** Theme mode (system / light / dark) and accent palette choice. */
@Composable
fun ThemesScreen(
    model: ThemeViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    val mode by model.themeMode.collectAsStateWithLifecycle()
    val palette by model.palette.collectAsStateWithLifecycle()
    // Swatches show the primary of the mode in use, as AlsaRixTheme picks it.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }

    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Themes", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        AppCard {
            Text("Mode", style = MaterialTheme.typography.titleMedium)
            // Rows follow the declaration order of ThemeMode.entries. A new entry adds a row here
            // and needs a branch in modeLabel.
            ThemeMode.entries.forEach { m ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = m == mode, role = Role.RadioButton, onClick = { model.setThemeMode(m) })
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null leaves the click to the row's selectable, so the whole row is
                    // one touch and accessibility target instead of two.
                    RadioButton(selected = m == mode, onClick = null)
                    Spacer(Modifier.width(10.dp))
                    Text(modeLabel(m))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        AppCard {
            Text("Palette", style = MaterialTheme.typography.titleMedium)
            // Same pattern as the mode list, with a colour swatch in front and a check icon
            // marking the current palette.
            AppPalette.entries.forEach { p ->
                val selected = p == palette
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = selected, role = Role.RadioButton, onClick = { model.setPalette(p) })
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clipped to a circle and outlined with the scheme's outline colour, so a
                    // primary close to the card colour still shows its edge.
                    Box(
                        Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(if (dark) p.darkPrimary else p.lightPrimary)
                            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                    )
                    Spacer(Modifier.width(12.dp))
                    // A null fontWeight falls back to the style's weight, so only the selected
                    // title is emphasised.
                    Text(p.title, modifier = Modifier.weight(1f), fontWeight = if (selected) FontWeight.SemiBold else null)
                    if (selected) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = "Selected", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/**
 * Exhaustive when with no else branch, so a new ThemeMode value fails to compile until it gets a
 * label.
 */
private fun modeLabel(m: ThemeMode): String = when (m) {
    ThemeMode.SYSTEM -> "System"
    ThemeMode.LIGHT -> "Light"
    ThemeMode.DARK -> "Dark"
}
