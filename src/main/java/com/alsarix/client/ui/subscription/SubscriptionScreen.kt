/*
 * Shows a screen that lists subscriptions and sends every add, refresh, remove and auto-update
 * change to SubscriptionViewModel. The view model's flows (subscriptions, isWorking, message,
 * autoUpdate) are the screen's only data, so the UI changes only when those flows emit. Text to
 * add comes from three places: a QR scan, the clipboard, or AddDialog. AddDialog splits its input
 * into subscription URLs and config links by an http prefix. Two pieces of local state, showAdd
 * and qrDialog, decide which dialog, if any, sits on top of the list.
 */
package com.alsarix.client.ui.subscription

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.ui.AppViewModelProvider
import com.alsarix.client.ui.components.AppCard
import com.alsarix.client.ui.components.QrShareDialog
import com.alsarix.client.ui.components.UsageBar
import com.alsarix.client.ui.theme.OnSurfaceMuted
import com.alsarix.client.util.Formatters

/** Subscription management: add by URL, import from clipboard/QR, toggle auto-update, refresh. */
@Composable
fun SubscriptionScreen(
    model: SubscriptionViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED and resumes with the latest value.
    val subscriptions by model.subscriptions.collectAsStateWithLifecycle()
    val isWorking by model.isWorking.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val autoUpdate by model.autoUpdate.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Both values are held with remember, not rememberSaveable, so an open dialog is lost on a
    // configuration change; a non-null qrDialog is the subscription whose QR code is shown.
    var showAdd by remember { mutableStateOf(false) }
    var qrDialog by remember { mutableStateOf<Subscription?>(null) }

    // The launcher has to be created during composition; when the scan result has null contents,
    // nothing is handed to the model.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { model.addFromText(it) }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("اشتراک‌ها", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The spinner shows only while the model reports work in progress; the height modifier
            // just keeps it as small as the icons.
            if (isWorking) CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp)
            IconButton(onClick = { launchScan(scanLauncher) }) {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = "اسکن QR")
            }
            // The context is captured from composition and read only when the button is pressed,
            // so the clipboard is read at click time.
            IconButton(onClick = { pasteFromClipboard(context, model) }) {
                Icon(Icons.Filled.ContentPaste, contentDescription = "افزودن از کلیپ‌بورد")
            }
            Button(onClick = { showAdd = true }) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
        }

        // The message card appears only while the model exposes a non-null message.
        message?.let {
            Spacer(Modifier.height(10.dp))
            AppCard { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Autorenew,
                contentDescription = null,
                modifier = Modifier.height(18.dp),
                tint = if (autoUpdate) MaterialTheme.colorScheme.primary else OnSurfaceMuted,
            )
            Spacer(Modifier.width(8.dp))
            Text("آپدیت خودکار (هر ۲۴ ساعت)", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.weight(1f))
            // The switch never changes itself: checked mirrors the autoUpdate flow, so it flips
            // only after setAutoUpdate causes the flow to emit.
            Switch(checked = autoUpdate, onCheckedChange = { model.setAutoUpdate(it) })
        }

        Spacer(Modifier.height(12.dp))

        // An empty list shows a hint instead of the LazyColumn.
        if (subscriptions.isEmpty()) {
            Text(
                "لینک اشتراک (از پنل) یا یک لینک کانفیگ را اضافه کنید.",
                color = OnSurfaceMuted,
                modifier = Modifier.padding(top = 24.dp),
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by id keeps each row's identity when the list reorders, and Compose
                // throws if two subscriptions share an id.
                items(subscriptions, key = { it.id }) { sub ->
                    SubscriptionItem(
                        sub = sub,
                        onRefresh = { model.update(sub.id) },
                        onShowQr = { qrDialog = sub },
                        onRemove = { model.remove(sub.id) },
                    )
                }
            }
        }
    }

    // Both add callbacks close the dialog as soon as the input is handed to the model, whether or
    // not the add later succeeds.
    if (showAdd) {
        AddDialog(
            onDismiss = { showAdd = false },
            onAddSubscription = { url, name ->
                model.addSubscription(url, name)
                showAdd = false
            },
            onAddConfig = { link ->
                model.addManualLink(link)
                showAdd = false
            },
        )
    }
    // The QR dialog shares the subscription's url, not its parsed servers, and clearing qrDialog
    // is what closes it.
    qrDialog?.let { sub ->
        QrShareDialog(title = sub.name, link = sub.url, onDismiss = { qrDialog = null })
    }
}

/**
 * Asks the scanner for QR codes only, with no beep and with the orientation unlocked, so the phone
 * can be rotated while scanning.
 */
private fun launchScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    launcher.launch(
        ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("اسکن QR اشتراک")
            setBeepEnabled(false)
            setOrientationLocked(false)
        },
    )
}

/**
 * When there is no clipboard service or no primary clip, the text becomes an empty string, and
 * that empty string is still passed to addFromText.
 */
private fun pasteFromClipboard(context: Context, model: SubscriptionViewModel) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // Only the first clip item is read; coerceToText turns a non-text item such as a URI into
    // text.
    val text = cm?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
    model.addFromText(text)
}

/**
 * Draws one subscription card: the name and server count, then the QR, refresh and remove buttons,
 * whose callbacks come from the caller.
 */
@Composable
internal fun SubscriptionItem(
    sub: Subscription,
    onRefresh: () -> Unit,
    onShowQr: () -> Unit,
    onRemove: () -> Unit,
) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sub.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("${sub.serverCount} سرور", color = OnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onShowQr) { Icon(Icons.Filled.QrCode, contentDescription = "اشتراک با QR") }
            IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "بروزرسانی") }
            IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, contentDescription = "حذف") }
        }
        // The usage section appears only when the subscription carries userInfo.
        sub.userInfo?.let { ui ->
            Spacer(Modifier.height(8.dp))
            // A total of zero or less is treated as no limit; for example, total = 0 gives the
            // label "of ∞", while the bar's fraction still comes from usedFraction.
            val limit = if (ui.total > 0) Formatters.bytes(ui.total) else "∞"
            UsageBar(
                fraction = ui.usedFraction,
                leftLabel = "Used ${Formatters.bytes(ui.used)}",
                rightLabel = "of $limit",
            )
            // An expire value of zero or less hides the expiry line entirely.
            if (ui.expire > 0) {
                Spacer(Modifier.height(6.dp))
                Text("Expires ${Formatters.expiry(ui.expire)}", color = OnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Collects one line of input and an optional name, and on confirm routes the trimmed input to
 * onAddSubscription when it starts with http (in any case) and to onAddConfig otherwise; the
 * confirm button stays disabled while the input is blank.
 */
@Composable
private fun AddDialog(
    onDismiss: () -> Unit,
    onAddSubscription: (url: String, name: String) -> Unit,
    onAddConfig: (link: String) -> Unit,
) {
    // These values live only while the dialog is in composition, so each time the dialog opens it
    // starts empty.
    var input by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // A config link has a scheme but is not an http(s) subscription URL
    val isLink = input.trim().let { it.contains("://") && !it.startsWith("http", ignoreCase = true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("افزودن") },
        text = {
            Column {
                OutlinedTextField(
                    value = input, onValueChange = { input = it },
                    label = { Text("لینک اشتراک یا لینک کانفیگ") }, modifier = Modifier.fillMaxWidth(),
                )
                // The name field is hidden for config links because onAddConfig takes no name; any
                // name typed earlier stays in state but is not sent.
                if (!isLink) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        label = { Text("نام (اختیاری)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = input.isNotBlank(),
                onClick = {
                    val v = input.trim()
                    if (v.startsWith("http", ignoreCase = true)) onAddSubscription(v, name.trim())
                    else onAddConfig(v)
                },
            ) { Text(if (isLink) "افزودن کانفیگ" else "افزودن") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}
