/*
 * Shows a dialog that turns a link into a QR image and offers to share the link through the system
 * chooser or copy it to the clipboard. The bitmap is built once per link value and reused across
 * recompositions. A blank link leaves only a close button, and a null bitmap shows a message
 * instead of the image. Each button calls onDismiss after its own work.
 */
package com.alsarix.client.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alsarix.client.util.QrGenerator

@Composable
fun QrShareDialog(title: String, link: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on link, so encoding reruns only when the link changes. The result is nullable, and
    // the text section checks it.
    val qr = remember(link) { QrGenerator.encode(link) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (link.isNotBlank()) {
                // runCatching swallows any exception thrown by startActivity, so the dialog is
                // dismissed whether or not the chooser opens.
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, link) }
                    runCatching { ctx.startActivity(Intent.createChooser(send, "اشتراک‌گذاری")) }
                    onDismiss()
                }) { Text("اشتراک‌گذاری") }
            }
        },
        dismissButton = {
            if (link.isNotBlank()) {
                // The as? cast turns a missing ClipboardManager into null, so the clip is skipped
                // without throwing.
                TextButton(onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(ClipData.newPlainText("link", link))
                    Toast.makeText(ctx, "کپی شد", Toast.LENGTH_SHORT).show()
                    onDismiss()
                }) { Text("کپی") }
            } else {
                // A blank link leaves the confirm slot empty, so this is the only way to close the
                // dialog besides onDismissRequest.
                TextButton(onClick = onDismiss) { Text("بستن") }
            }
        },
        title = { Text(title, maxLines = 1) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // This checks the bitmap, not the link, so a non-blank link that fails to encode
                // still shows the share and copy buttons above this message.
                if (qr != null) {
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = "QR",
                        modifier = Modifier
                            .size(220.dp)
                            .clip(RoundedCornerShape(12.dp))
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "این QR را اسکن کن یا لینک را به اشتراک بگذار",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text("لینک اشتراک‌گذاری موجود نیست.")
                }
            }
        },
    )
}
