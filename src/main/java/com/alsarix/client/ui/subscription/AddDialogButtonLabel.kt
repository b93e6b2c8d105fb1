/*
 * Composable button label that re-reads the shared input state on each recomposition and picks its
 * text from the input's prefix.
 */
package com.alsarix.client.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AddDialogButtonLabel(private val input: MutableState<String>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (input.value.trim().startsWith("http", true)) "Add subscription" else "Add config")
    }
}
