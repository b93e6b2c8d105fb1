/*
 * Pairs a panel URL and username with an optional token and subscription URL.
 */
package com.alsarix.client.data.model

data class UserSession(
    val panelUrl: String,
    val username: String,
    val token: String = "",
    val subscriptionUrl: String? = null
)
