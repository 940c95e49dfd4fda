/*
 * Checks that InterestStatsStore counts games and lessons per day and over time, using a clock
 * that the test moves by hand. The store reads the date through the lambda on every record, so
 * moving day moves it.
 */
package com.dramerel.interestdashboard

import com.dramerel.kvstore.InMemoryKeyValueStore
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

class InterestStatsStoreTest {
    @Test
    fun `the streak grows day by day, breaks on a gap, and the week holds seven days`() {
        var day = LocalDate.of(2026, 3, 1)
        val store = InterestStatsStore(InMemoryKeyValueStore()) { day }
        store.recordGameEnded(true)
        store.recordLessonCompleted("L0-1")
        day = day.plusDays(1)
        store.recordGameEnded(false)
        store.recordLessonCompleted("L0-1")
        // Two days in a row give a streak of 2.
        assertEquals(2, store.snapshot().activeStreak)
        // The same lesson completed on two days counts as one replay.
        assertEquals(1, store.snapshot().replayCount)
        // A seven-day jump leaves a gap, so the streak restarts at 1 and the earlier days drop out
        // of the week.
        day = day.plusDays(7)
        store.recordGameEnded(true)
        val s = store.snapshot()
        assertEquals(1, s.activeStreak)
        assertEquals(1, s.weekGames)
        assertEquals(0, s.weekLessons)
        assertEquals(3, s.totalGames)
        // Two wins in three games give a win rate of 2/3.
        assertEquals(2.0 / 3, s.winRate)
        assertEquals(7, s.dailyTrend.size)
    }
}
