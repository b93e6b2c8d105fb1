/*
 * Supplies the five items of a language dropdown menu. Each item first closes the menu by clearing
 * the shared langMenu flag, then passes a language tag to setLanguage with the stored context. The
 * caller owns langMenu and reads it to decide whether the menu is shown.
 */
package com.alsarix.client.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MainScaffoldLanguageMenu(
    private val context: Context,
    private val langMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The Follow system entry passes an empty tag instead of a language code, and setLanguage
        // decides what that means.
        DropdownMenuItem(
            text = { Text("Follow system") },
            onClick = { langMenu.value = false; setLanguage(context, "") }
        )
        DropdownMenuItem(
            text = { Text("English") },
            onClick = { langMenu.value = false; setLanguage(context, "en") }
        )
        DropdownMenuItem(
            text = { Text("فارسی") },
            onClick = { langMenu.value = false; setLanguage(context, "fa") }
        )
        DropdownMenuItem(
            text = { Text("Türkçe") },
            onClick = { langMenu.value = false; setLanguage(context, "tr") }
        )
        DropdownMenuItem(
            text = { Text("Deutsch") },
            onClick = { langMenu.value = false; setLanguage(context, "de") }
        )
    }
}
