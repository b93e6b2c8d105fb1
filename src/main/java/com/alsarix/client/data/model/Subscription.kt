package com.alsarix.client.data.model

import java.util.UUID

/**
 * A subscription URL together with its server count, last update time and optional
 * quota info.
 */
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val lastUpdated: Long = 0L,
    val serverCount: Int = 0,
    val userInfo: SubscriptionUserInfo? = null
)
