/*
 * Holds aggregated upload, download, duration and session totals, each defaulting to zero.
 */
package com.alsarix.client.ui.stats

/** Агрегированная статистика. */
data class StatsSummary(
    val totalUpload: Long = 0L,
    val totalDownload: Long = 0L,
    val totalDurationMs: Long = 0L,
    val sessionCount: Int = 0
) {
    /**
     * Recomputed on every read, e.g. upload 3 plus download 5 gives 8.
     */
    val totalData: Long get() = totalUpload + totalDownload
}
