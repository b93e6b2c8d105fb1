/*
 * Holds upload and download totals plus current speeds; every field defaults to zero.
 */
package com.alsarix.client.data.model

data class TrafficStats(
    val uploadTotal: Long = 0,
    val downloadTotal: Long = 0,
    val uploadSpeed: Long = 0,
    val downloadSpeed: Long = 0
)
