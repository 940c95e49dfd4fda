package com.dramerel.gamification

import com.dramerel.curriculum.Lesson
import com.dramerel.kvstore.KeyValueStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stars per lesson (1..3, the best achieved) plus a day streak.
 * Star rule: 0-2 misses 3⭐ / 3-5 misses 2⭐ / 6+ misses 1⭐.
 * Persists via [KeyValueStore]; [now] is the injectable clock used for the streak.
 */
class ProgressStore(private val kv: KeyValueStore, private val now: () -> Date = { Date() }) {

    private val starsKey = "haohao.stars.v1"
    private val streakKey = "haohao.streak.v1"
    private val lastStudyDayKey = "haohao.lastStudyDay.v1"
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private val _stars = MutableStateFlow<Map<String, Int>>(loadStars())
    val stars: StateFlow<Map<String, Int>> = _stars

    // A negative stored streak is read as 0.
    private val _streakDays = MutableStateFlow(kv.getInt(streakKey).coerceAtLeast(0))
    val streakDays: StateFlow<Int> = _streakDays

    private fun loadStars(): Map<String, Int> {
        val raw = kv.getString(starsKey)
        if (raw.isBlank()) return emptyMap()
        // Entries without '=' are skipped, a value that is not a number loads as 0, and a repeated
        // id keeps its last value.
        return raw.split(",")
            .filter { it.contains('=') }
            .associate { entry ->
                val (id, v) = entry.split('=', limit = 2)
                id to (v.toIntOrNull() ?: 0)
            }
    }

    private fun saveStars() {
        // Stored as "id=stars" pairs joined by commas, so an id holding ',' or '=' would not read
        // back the same.
        kv.putString(starsKey, _stars.value.entries.joinToString(",") { "${it.key}=${it.value}" })
    }

    fun stars(lessonId: String): Int = _stars.value[lessonId] ?: 0

    /** Records a completion; only an improvement persists (>= 1 for a win). */
    fun record(lessonId: String, wrongAttempts: Int) {
        // wrongAttempts / 3 buckets misses: 0-2 gives 3, 3-5 gives 2, 6+ gives 1; e.g. 7 misses is
        // 3 - min(2, 2) = 1.
        val earned = maxOf(1, 3 - minOf(2, wrongAttempts / 3))
        val best = maxOf(stars(lessonId), earned)
        // Equal or lower results return here without writing, so stored stars never drop and an
        // unchanged score skips the save.
        if (best <= stars(lessonId)) return
        _stars.value = _stars.value + (lessonId to best)
        saveStars()
    }

    val totalStars: Int get() = _stars.value.values.sum()

    /** Lesson i unlocks once lesson i-1 has at least 1 star. The first is free. */
    fun isUnlocked(lessonIndex: Int, inLessons: List<Lesson>): Boolean {
        // Negative indices are locked; index 0 is always open.
        if (lessonIndex <= 0) return lessonIndex == 0
        // Out-of-range indices are locked instead of throwing.
        if (lessonIndex >= inLessons.size) return false
        return stars(inLessons[lessonIndex - 1].id) >= 1
    }

    /** Keeps a day-granularity streak. */
    fun markStudiedToday() {
        val today = fmt.format(now())
        val last = kv.getString(lastStudyDayKey)
        if (last == today) return                  // already counted today
        // daysBetween returns null when the stored day is empty or unparsable, and null != 1, so a
        // first run starts at 1, as does any gap or a clock moved backwards.
        _streakDays.value = if (daysBetween(last, today) != 1L) {
            1                                      // broken or first ever
        } else {
            _streakDays.value + 1                   // consecutive day
        }
        // The streak is written before the day, so a value is never saved under a new day without
        // its count.
        kv.putInt(streakKey, _streakDays.value)
        kv.putString(lastStudyDayKey, today)
    }

    private fun daysBetween(a: String, b: String): Long? = runCatching {
        java.time.temporal.ChronoUnit.DAYS.between(
            java.time.LocalDate.parse(a),
            java.time.LocalDate.parse(b),
        )
    }.getOrNull()
}
