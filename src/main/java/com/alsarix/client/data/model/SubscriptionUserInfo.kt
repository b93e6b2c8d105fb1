package com.alsarix.client.data.model

/**
 * Traffic/quota info of a subscription. [expire] is a Unix timestamp in seconds
 * (0 = no expiry).
 */
data class SubscriptionUserInfo(
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long = 0L,
    val expire: Long = 0L
) {
    /** Amount already consumed (upload + download). */
    val used: Long get() = upload + download

    /** Amount remaining, or -1 when the total is unlimited/unknown. */
    val remaining: Long get() = if (total <= 0L) -1L else (total - used).coerceAtLeast(0L)

    /** Fraction of the quota used (0f..1f), or null when the total is unknown. */
    val usedFraction: Float?
        get() = if (total <= 0L) null else (used.toFloat() / total.toFloat()).coerceIn(0f, 1f)

    /**
     * True only once a nonzero expiry lies strictly in the past. 0 never expires; with now = 1000,
     * expire 999 is expired but 1000 is not.
     */
    val isExpired: Boolean
        get() {
            // Converts milliseconds to seconds so the value is comparable with expire.
            val now = System.currentTimeMillis() / 1000L
            return expire in 1..(now - 1)
        }
}
