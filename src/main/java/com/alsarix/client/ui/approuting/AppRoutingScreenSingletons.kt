/*
 * Holds the content of the clear-all button on the app routing screen in a top-level object; it is
 * a single Text with a fixed literal label.
 */
package com.alsarix.client.ui.approuting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable Singleton برای محتوای TextButton در AppRoutingScreen.
 */
object AppRoutingScreenSingletons {
    /**
     * Held in an object so every use shares one lambda instance across recompositions.
     */
    internal val clearAllButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "\u0647\u0645\u0647 \u0627\u0632 VPN")
    }
}
