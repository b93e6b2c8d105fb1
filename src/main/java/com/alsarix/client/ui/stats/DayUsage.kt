package com.alsarix.client.ui.stats

/** Запись дневного использования. */
data class DayUsage(
    val label: String,
    val bytes: Long
)
