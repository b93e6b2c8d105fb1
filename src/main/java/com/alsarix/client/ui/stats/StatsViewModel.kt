/*
 * Derives the statistics screen's data from the repository's session list. One flow sums uploads,
 * downloads and durations and counts the sessions. Another flow buckets the sessions by local
 * calendar day and sums their bytes. Both are recomputed on every emission of repo.sessions and
 * held as StateFlows in viewModelScope.
 */
package com.alsarix.client.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.data.repository.ProfileRepository
import com.alsarix.client.util.Formatters
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Session history aggregates: overall totals and per-day usage. */
class StatsViewModel(private val repo: ProfileRepository) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a quick configuration change does not restart it. StatsSummary() is exposed until
     * the first list arrives.
     */
    val summary: StateFlow<StatsSummary> = repo.sessions
        .map { list ->
            StatsSummary(
                totalUpload = list.sumOf { it.uploadBytes },
                totalDownload = list.sumOf { it.downloadBytes },
                totalDurationMs = list.sumOf { it.durationMs },
                sessionCount = list.size,
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), StatsSummary())

    /** One entry per calendar day (default time zone) of the sessions' start, newest day first. */
    val daily: StateFlow<List<DayUsage>> = repo.sessions
        .map { list ->
            list.groupBy { dayStart(it.startEpoch) }
                .entries
                .sortedByDescending { it.key }
                .map { (day, sessions) -> DayUsage(Formatters.date(day), sessions.sumOf { it.totalBytes }) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Returns the Job so a caller can wait for the deletion. summary and daily are not touched
     * here; they change only when repo.sessions emits again.
     */
    fun clearHistory(): Job = viewModelScope.launch { repo.clearSessions() }

    /**
     * Truncates to local midnight in the default time zone, so sessions starting at 23:30 and at
     * 00:10 land in different days. The result serves as the group key and as the input to
     * Formatters.date.
     */
    private fun dayStart(epochMs: Long): Long = Calendar.getInstance().run {
        timeInMillis = epochMs
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        timeInMillis
    }
}
