/*
 * Checks usage statistics built from seeded session records. One test reads the totals and per-day
 * lines on the stats screen, then clears them through a confirmation dialog. The other collects
 * StatsViewModel's summary and daily flows directly. Sessions are placed around a fixed local
 * midnight, so the days split predictably in the default time zone.
 */
package com.alsarix.client.ui.stats

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.FreshStore
import com.alsarix.client.LoggedIn
import com.alsarix.client.MainActivity
import com.alsarix.client.R
import com.alsarix.client.app
import com.alsarix.client.data.model.SessionRecord
import com.alsarix.client.fromDrawer
import com.alsarix.client.stored
import com.alsarix.client.waitFor
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StatisticsTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val loggedIn = LoggedIn()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /** Local midnight starting 2024-03-11. */
    private val midnight = Calendar.getInstance().run { clear(); set(2024, Calendar.MARCH, 11); timeInMillis }

    private fun add(vararg s: SessionRecord) = runBlocking { s.forEach { app().container.preferences.addSession(it) } }

    @Test
    fun screenShowsTotalsAndDaysAndClearsAfterConfirmation() {
        // The first session carries 1024 + 2048 bytes on the day before midnight, and the second
        // 512 + 512 bytes after it. The summed fields give 1536 = 1.5 KB and 2560 = 2.5 KB.
        // Durations of 1 h + 30 min give 01:30:00, and the two days show 3.0 KB and 1.0 KB.
        add(
            SessionRecord(midnight - 7_200_000, midnight - 3_600_000, 1024, 2048),
            SessionRecord(midnight + 600_000, midnight + 2_400_000, 512, 512),
        )
        rule.fromDrawer(R.string.drawer_stats)
        // Scrolls the scrollable container to the text before asserting, and returns the node so
        // that it can be clicked.
        fun shown(text: String) = rule.run {
            onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
            onNodeWithText(text).assertIsDisplayed()
        }
        listOf("2", "1.5 KB", "2.5 KB", "01:30:00", "2024-03-11", "1.0 KB", "2024-03-10", "3.0 KB").forEach(::shown)
        shown("Clear history").performClick()
        // The confirmation dialog's delete button performs the clear.
        rule.onNodeWithText(rule.activity.getString(R.string.delete)).performClick()
        waitFor { stored { sessions }.isEmpty() }
        shown("No sessions recorded yet.")
    }

    @Test
    fun summaryAddsEverySessionAndDaysSplitAtLocalMidnight() {
        // The first session runs from 2 h before to 30 min after midnight. The second has zero
        // length, one millisecond before midnight. The third lasts one minute from midnight, and
        // the fourth ends at 0, before its own start.
        add(
            SessionRecord(midnight - 7_200_000, midnight + 1_800_000, 100, 200),
            SessionRecord(midnight - 1, midnight - 1, 1, 2),
            SessionRecord(midnight, midnight + 60_000, 10, 20),
            SessionRecord(midnight + 5_000, 0, 0, 0),
        )
        val model = StatsViewModel(app().container.profileRepository)
        // Collectors keep both flows active so their values are computed. The unconfined
        // dispatcher runs them without needing a looper.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            launch { model.summary.collect {} }
            model.daily.collect {}
        }
        waitFor { model.summary.value.sessionCount == 4 && model.daily.value.isNotEmpty() }
        watch.cancel()
        // Bytes: 100+1+10+0 = 111 and 200+2+20+0 = 222. Duration: 9 000 000 for the first session
        // plus 60 000 for the third; the zero-length and backwards sessions add nothing.
        assertEquals(StatsSummary(111, 222, 9_060_000, 4), model.summary.value)
        // Days are keyed by start time, newest first. The third and fourth sessions give 30 on
        // midnight's day. The first two give 303 on the day before, even though the first ends
        // after midnight.
        assertEquals(listOf(DayUsage("2024-03-11", 30), DayUsage("2024-03-10", 303)), model.daily.value)
    }
}
