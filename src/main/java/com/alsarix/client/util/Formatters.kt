/*
 * Turns raw numbers into display strings. Every number format uses Locale.US, so digits and the
 * decimal point do not change with the device locale.
 */
package com.alsarix.client.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Display formatting for sizes, speeds, durations and dates. */
object Formatters {

    private const val DAY_MS = 24L * 60 * 60 * 1000
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /** 1024-step units, one decimal above bytes, e.g. "512 B", "1.5 MB". */
    fun bytes(b: Long): String {
        // Any value below 1024, negatives included, is printed as whole bytes without a decimal.
        if (b < 1024) return "$b B"
        var value = b.toDouble()
        var unit = 0
        // Divides until the value is under 1024 or the unit reaches TB. For example, 1,572,864
        // becomes 1.5 MB, and anything past 1024 TB stays in TB, such as 2048.0 TB.
        while (value >= 1024 && unit < UNITS.lastIndex) { value /= 1024; unit++ }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit])
    }

    fun speed(bytesPerSec: Long): String = "${bytes(bytesPerSec)}/s"

    /** HH:MM:SS; hours keep counting past 24. */
    fun duration(ms: Long): String {
        // Negative input is clamped to zero and leftover milliseconds are dropped. For example,
        // 3,725,999 ms gives 3725 s, shown as 01:02:05.
        val total = ms.coerceAtLeast(0) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60)
    }

    /** Whole days until [expireSec] (floored, negative once past); null when there is no expiry. */
    fun daysLeft(expireSec: Long): Int? {
        if (expireSec <= 0) return null
        // floorDiv rounds toward minus infinity, so an expiry one hour in the past gives -1 rather
        // than 0, and one 36 hours ahead gives 1.
        return Math.floorDiv(expireSec * 1000 - System.currentTimeMillis(), DAY_MS).toInt()
    }

    /** "yyyy-MM-dd" of a Unix time in seconds, in the default time zone. */
    fun expiry(expireSec: Long): String = date(expireSec * 1000)

    /** "yyyy-MM-dd" of an epoch time in milliseconds, in the default time zone. */
    fun date(epochMs: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMs))
}
