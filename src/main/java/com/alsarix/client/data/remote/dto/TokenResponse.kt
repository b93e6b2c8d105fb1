/*
 * Gson model of a token reply that maps the access_token and token_type JSON keys.
 */
package com.alsarix.client.data.remote.dto

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("token_type") val tokenType: String = "bearer"
)
