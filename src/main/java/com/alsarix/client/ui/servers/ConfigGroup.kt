/*
 * Bundles a list of profile configs under a string key and a display title.
 */
package com.alsarix.client.ui.servers

import com.alsarix.client.data.model.ProfileConfig

internal data class ConfigGroup(
    val key: String,
    val title: String,
    val items: List<ProfileConfig>,
)
