/*
 * Reads the first clipboard item as text, returning an empty string when the service, the clip or
 * the item is missing.
 */
package com.alsarix.client.ui.components

import android.content.ClipboardManager
import android.content.Context

/** Clipboard text, or "" when there is none. */
internal fun clipboardText(context: Context): String {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // coerceToText also turns URI and intent items into text.
    return cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
}
