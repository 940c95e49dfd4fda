/*
 * Counts games, wins and lesson completions in a key-value store and turns them into an
 * InterestSnapshot. Per-day and per-lesson counts are each kept as one encoded string, which every
 * record call decodes, increments and writes back. Totals, wins and the streak are plain ints.
 * Both record methods end in markActive, and the injectable clock decides which day a record lands
 * on.
 */
package com.dramerel.interestdashboard

import com.dramerel.kvstore.KeyValueStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Lightweight local interest stats (weekly activity, replay, streak, win rate)
 * kept in a [KeyValueStore].
 */
class InterestStatsStore(
    private val kv: KeyValueStore,
    private val now: () -> LocalDate = { LocalDate.now() }
) : InterestEventSink {

    private val dailyGamesKey = "haohao.interest.games.v1"
    private val dailyLessonsKey = "haohao.interest.lessons.v1"
    private val lessonCountsKey = "haohao.interest.lessonCounts.v1"
    private val winsKey = "haohao.interest.wins.v1"
    private val totalGamesKey = "haohao.interest.totalGames.v1"
    private val streakKey = "haohao.interest.streak.v1"
    private val lastActiveKey = "haohao.interest.lastActive.v1"

    private val fmt = DateTimeFormatter.ISO_LOCAL_DATE

    override fun recordGameEnded(win: Boolean) {
        // Days are keyed as ISO year-month-day text, so snapshot can rebuild the same keys from
        // its own dates.
        val today = now().format(fmt)
        kv.putString(dailyGamesKey, bump(kv.getString(dailyGamesKey), today))
        val total = kv.getInt(totalGamesKey) + 1
        kv.putInt(totalGamesKey, total)
        if (win) kv.putInt(winsKey, kv.getInt(winsKey) + 1)
        markActive(today)
    }

    override fun recordLessonCompleted(lessonId: String) {
        val today = now().format(fmt)
        kv.putString(dailyLessonsKey, bump(kv.getString(dailyLessonsKey), today))
        kv.putString(lessonCountsKey, bump(kv.getString(lessonCountsKey), lessonId))
        markActive(today)
    }

    fun snapshot(): InterestSnapshot {
        val today = now()
        val games = decode(kv.getString(dailyGamesKey))
        val lessons = decode(kv.getString(dailyLessonsKey))
        val counts = decode(kv.getString(lessonCountsKey))
        val totalGames = kv.getInt(totalGamesKey)
        val totalWins = kv.getInt(winsKey)
        // Builds seven entries, oldest first: back runs from 6 down to 0, so if today is day D the
        // list covers D-6 through D, and days with no record count 0.
        val trend = (6 downTo 0).map { back ->
            val d = today.minusDays(back.toLong()).format(fmt)
            DailyCount(d, games[d] ?: 0, lessons[d] ?: 0)
        }
        // A lesson counts as replayed once it is completed twice; for example, counts {a=3, b=1}
        // give replayCount 1 and replayRate 0.5.
        val replayed = counts.filterValues { it >= 2 }
        return InterestSnapshot(
            weekGames = trend.sumOf { it.games },
            weekLessons = trend.sumOf { it.lessons },
            replayCount = replayed.size,
            replayRate = if (counts.isEmpty()) 0.0 else replayed.size.toDouble() / counts.size,
            activeStreak = kv.getInt(streakKey),
            totalGames = totalGames,
            totalWins = totalWins,
            winRate = if (totalGames == 0) 0.0 else totalWins.toDouble() / totalGames,
            dailyTrend = trend,
            replayLeaders = replayed.entries.sortedByDescending { it.value }.map { it.key to it.value }
        )
    }

    // Does a read-modify-write of one encoded map: a missing key starts at 0, so the first bump
    // stores 1.
    private fun bump(raw: String, key: String): String {
        val map = decode(raw).toMutableMap()
        map[key] = (map[key] ?: 0) + 1
        return encode(map)
    }

    // Repeat activity on the same day leaves the streak alone. A gap of exactly one day extends
    // it, and any other gap or an unparseable previous date restarts it at 1.
    private fun markActive(today: String) {
        val last = kv.getString(lastActiveKey)
        if (last == today) return
        val current = kv.getInt(streakKey)
        val next = if (daysBetween(last, today) == 1L) current + 1 else 1
        kv.putInt(streakKey, next)
        kv.putString(lastActiveKey, today)
    }

    // Returns null instead of throwing when either string is not an ISO date.
    private fun daysBetween(a: String, b: String): Long? =
        runCatching { LocalDate.parse(a).until(LocalDate.parse(b), ChronoUnit.DAYS) }.getOrNull()

    // Stored as comma-separated "key=count" pairs.
    private fun decode(raw: String): Map<String, Int> {
        if (raw.isBlank()) return emptyMap()
        // Pieces without '=' are dropped, a non-numeric count reads as 0, and a repeated key keeps
        // its last value.
        return raw.split(",").filter { it.contains('=') }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to (v.toIntOrNull() ?: 0)
        }
    }

    private fun encode(map: Map<String, Int>): String =
        map.entries.joinToString(",") { "${it.key}=${it.value}" }
}
