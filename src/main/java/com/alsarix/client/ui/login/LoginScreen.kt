/*
 * Draws the login form and forwards every edit and tap to LoginViewModel, which owns all state and
 * the sign-in work. The screen reads one ui snapshot and rebuilds from it on every change. The tab
 * row picks which input fields are shown, the fields write back through the model's setters, and
 * submit starts the login. The model's ui value then reports loading and error states back to the
 * screen, so the screen itself keeps nothing between recompositions.
 */
package com.alsarix.client.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alsarix.client.R
import com.alsarix.client.ui.AppViewModelProvider

/** Login with a subscription link or a Marzban panel account; state lives in LoginViewModel. */
@Composable
fun LoginScreen(
    model: LoginViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // The ui snapshot is collected only while the lifecycle is at least STARTED, and each new
    // value recomposes the whole form.
    val ui by model.ui.collectAsStateWithLifecycle()
    // This modifier is shared by every text field so all inputs span the same full width.
    val fieldModifier = Modifier.fillMaxWidth()

    // The column scrolls, so the form stays reachable when it is taller than the space left, for
    // example with the keyboard open; spacedBy puts 12 dp between all children.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        // A 64 dp rounded badge filled with a primary-to-secondary gradient sits behind the white
        // icon.
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(
                    Brush.linearGradient(
                        listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative, so it has no content description for accessibility services.
            Icon(Icons.Filled.Bolt, contentDescription = null, tint = Color.White, modifier = Modifier.size(34.dp))
        }
        Text(
            stringResource(R.string.login_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))

        // The selected index is the mode's ordinal, so these tabs must stay in the same order as
        // LoginMode's constants or the indicator will mark the wrong tab.
        TabRow(selectedTabIndex = ui.mode.ordinal) {
            Tab(
                selected = ui.mode == LoginMode.SUBSCRIPTION,
                onClick = { model.setMode(LoginMode.SUBSCRIPTION) },
                text = { Text(stringResource(R.string.login_with_sub)) }
            )
            Tab(
                selected = ui.mode == LoginMode.PANEL,
                onClick = { model.setMode(LoginMode.PANEL) },
                text = { Text("Panel") }
            )
        }

        // Only the current mode's fields are composed; their values always come from ui, so what
        // survives a tab switch is decided by the model, not by this screen.
        when (ui.mode) {
            LoginMode.SUBSCRIPTION -> {
                // The Uri keyboard type changes only the soft keyboard layout; it does not check
                // the text.
                OutlinedTextField(
                    value = ui.subUrl, onValueChange = model::onSubUrl,
                    label = { Text(stringResource(R.string.sub_link)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = fieldModifier,
                )
                // The name field is optional, so an empty value here is passed to the model
                // unchanged.
                OutlinedTextField(
                    value = ui.subName, onValueChange = model::onSubName,
                    label = { Text("Name (optional)") },
                    singleLine = true,
                    modifier = fieldModifier,
                )
            }
            LoginMode.PANEL -> {
                OutlinedTextField(
                    value = ui.panelUrl, onValueChange = model::onPanelUrl,
                    label = { Text(stringResource(R.string.panel_url)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = fieldModifier,
                )
                OutlinedTextField(
                    value = ui.username, onValueChange = model::onUsername,
                    label = { Text(stringResource(R.string.username)) },
                    singleLine = true,
                    modifier = fieldModifier,
                )
                // The password is masked only on screen; the model still receives and holds the
                // plain text.
                OutlinedTextField(
                    value = ui.password, onValueChange = model::onPassword,
                    label = { Text(stringResource(R.string.password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = fieldModifier,
                )
            }
        }

        // The error line appears only while ui.error is non-null and takes no space otherwise.
        ui.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        // The button is disabled while a login is in progress, so repeated taps cannot start a
        // second submit.
        Button(
            onClick = model::submit,
            enabled = !ui.isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            // While loading, a small spinner and a 10 dp gap are placed before the label inside
            // the same button.
            if (ui.isLoading) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
            }
            Text(stringResource(R.string.login))
        }
    }
}
