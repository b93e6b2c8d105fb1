/*
 * Gson model of a user record that maps snake_case JSON keys such as used_traffic to Kotlin
 * properties.
 */
package com.alsarix.client.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys absent from the JSON keep null, or zero for usedTraffic.
 */
data class MarzbanUserResponse(
    val username: String? = null,
    val status: String? = null,
    @SerializedName("used_traffic") val usedTraffic: Long = 0,
    @SerializedName("data_limit") val dataLimit: Long? = null,
    val expire: Long? = null,
    @SerializedName("subscription_url") val subscriptionUrl: String? = null,
    val links: List<String>? = null
)
