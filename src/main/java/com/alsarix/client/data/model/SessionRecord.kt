package com.alsarix.client.data.model

/** One VPN connection session with its traffic totals. */
data class SessionRecord(
    val startEpoch: Long = 0,
    val endEpoch: Long = 0,
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val remark: String = ""
) {
    /**
     * Clamped so endEpoch left at 0 yields 0, not negative.
     */
    val durationMs: Long get() = (endEpoch - startEpoch).coerceAtLeast(0)
    val totalBytes: Long get() = uploadBytes + downloadBytes
}
