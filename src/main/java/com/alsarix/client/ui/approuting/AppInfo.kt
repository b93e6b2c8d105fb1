/*
 * Holds the package name and display label for one installed app.
 */
package com.alsarix.client.ui.approuting

data class AppInfo(
    val packageName: String,
    val label: String,
)
