/*
 * Keeps per-lesson stars, in-lesson resume checkpoints and a daily study streak in a key-value
 * store, and mirrors each in a StateFlow so observers see every change. Stars and checkpoints are
 * read once at construction. After that, each change replaces the flow value and then rewrites the
 * whole serialized map under its key. Lock rules only read stars: a lesson needs the previous
 * lesson starred, and a level needs every lesson of the previous level starred. The streak
 * compares the injected clock's date with the last stored study day.
 */
package com.dramerel.gamification

import com.dramerel.curriculum.CurriculumLevel
import com.dramerel.curriculum.Lesson
import com.dramerel.kvstore.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/** 进步存储 — 星星、解锁、学习连续天数（以注入的时钟 [now] 判断当日）。 */
class ProgressStore(
    private val kv: KeyValueStore,
    private val now: () -> Date = { Date() },
) {
    private val starsKey = "haohao.stars.v1"
    private val streakKey = "haohao.streak.v1"
    private val lastStudyDayKey = "haohao.lastStudyDay.v1"
    // 单课答题中途的临时断点（步骤索引 + 当时的错题数）。课程一旦完成就被清除，
    // 因此只为「已开始但未完成」的课程存在。
    private val checkpointKey = "haohao.lesson.ckpt.v1"
    // The pattern yields ISO dates, which LocalDate.parse in daysBetween can read back.
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    // These initializers read the store during construction, so the key properties must stay
    // declared above them or they would still be null here.
    private val _stars = MutableStateFlow(loadStars())
    val stars: StateFlow<Map<String, Int>> = _stars
    private val _checkpoints = MutableStateFlow(loadCheckpoints())
    val checkpoints: StateFlow<Map<String, LessonCheckpoint>> = _checkpoints
    private val _streakDays = MutableStateFlow(kv.getInt(streakKey).coerceAtLeast(0))
    val streakDays: StateFlow<Int> = _streakDays

    private fun loadStars(): Map<String, Int> {
        val raw = kv.getString(starsKey)
        if (raw.isNullOrBlank()) return emptyMap()
        // The stored form is "id=n,id=n". Pieces without '=' are dropped, an unparsable count
        // becomes 0, and a repeated id keeps its last value.
        return raw.split(",").filter { it.contains('=') }.associate { pair ->
            val (id, v) = pair.split('=', limit = 2)
            id to (v.toIntOrNull() ?: 0)
        }
    }

    private fun saveStars() =
        kv.putString(starsKey, _stars.value.entries.joinToString(",") { "${it.key}=${it.value}" })

    fun stars(lessonId: String): Int = _stars.value[lessonId] ?: 0

    /** 记录一次完成：错题越少星星越多（0-2 错题 3 星，3-5 错 2 星，6 错以上 1 星）。只保留最高星。 */
    fun record(lessonId: String, wrongAttempts: Int) {
        // Every three mistakes cost one star, floored at 1. For example, 4 wrong gives 3 - 1 = 2
        // stars, and 7 wrong gives 3 - 2 = 1 star.
        val earned = maxOf(1, 3 - minOf(2, wrongAttempts / 3))
        val best = maxOf(stars(lessonId), earned)
        // Stores are written only when the best score rises, but the checkpoint is cleared on
        // every completion.
        if (best > stars(lessonId)) { _stars.value = _stars.value + (lessonId to best); saveStars() }
        // 一旦完成，答题断点就没用了。
        clearCheckpoint(lessonId)
    }

    // ---- 单课答题断点（可恢复的进行中状态）----
    fun checkpoint(lessonId: String): LessonCheckpoint? = _checkpoints.value[lessonId]

    /** 记录该课到 [stepIndex]（0-based）时累计的 [wrongAttempts]。没有实质进度时清除该断点。 */
    fun saveCheckpoint(lessonId: String, stepIndex: Int, wrongAttempts: Int) {
        // Step 0 with no mistakes means there is nothing to resume, so any old entry is removed
        // instead.
        if (stepIndex <= 0 && wrongAttempts <= 0) { clearCheckpoint(lessonId); return }
        _checkpoints.value = _checkpoints.value + (lessonId to LessonCheckpoint(stepIndex, wrongAttempts))
        saveCheckpoints()
    }

    fun clearCheckpoint(lessonId: String) {
        // Skipping absent ids avoids rewriting the store for nothing.
        if (lessonId !in _checkpoints.value) return
        _checkpoints.value = _checkpoints.value - lessonId
        saveCheckpoints()
    }

    private fun loadCheckpoints(): Map<String, LessonCheckpoint> {
        val raw = kv.getString(checkpointKey)
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split(",").mapNotNull { pair ->
            val eq = pair.indexOf('=')
            // An empty id or a missing '=' skips the entry, and an unparsable step skips it too. A
            // missing error count defaults to 0, so "a=4" becomes step 4 with 0 wrong.
            if (eq <= 0) return@mapNotNull null
            val id = pair.substring(0, eq)
            val rest = pair.substring(eq + 1).split(':', limit = 2)
            val step = rest.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val wrong = rest.getOrNull(1)?.toIntOrNull() ?: 0
            id to LessonCheckpoint(step, wrong)
        }.toMap()
    }

    private fun saveCheckpoints() =
        kv.putString(
            checkpointKey,
            _checkpoints.value.entries.joinToString(",") {
                "${it.key}=${it.value.stepIndex}:${it.value.wrongAttempts}"
            },
        )

    val totalStars: Int get() = _stars.value.values.sum()

    /** 第一课永远解锁；其余课程需要前一课达到至少 1 颗星。 */
    fun isUnlocked(lessonIndex: Int, inLessons: List<Lesson>): Boolean = when {
        // Negative indexes are locked and index 0 is always open.
        lessonIndex <= 0 -> lessonIndex == 0
        lessonIndex >= inLessons.size -> false
        else -> stars(inLessons[lessonIndex - 1].id) >= 1
    }

    /** 记录「今天学习过了」。连续（昨日）→ +1；同日重复不变；断档 → 重置为 1。 */
    fun markStudiedToday() {
        val today = fmt.format(now())
        if (kv.getString(lastStudyDayKey) == today) return
        // A gap of 1 means the last study day was yesterday. A missing or unreadable last day
        // gives null, and a clock set before it gives a negative gap; both reset the streak to 1.
        val gap = daysBetween(kv.getString(lastStudyDayKey), today)
        _streakDays.value = if (gap == 1L) _streakDays.value + 1 else 1
        kv.putInt(streakKey, _streakDays.value)
        kv.putString(lastStudyDayKey, today)
    }

    // runCatching turns a null or malformed date string into null instead of throwing.
    private fun daysBetween(a: String?, b: String?): Long? = runCatching {
        ChronoUnit.DAYS.between(
            LocalDate.parse(a), LocalDate.parse(b),
        )
    }.getOrNull()
}

/** 关卡锁定/进度 —— 上一关每一课都 ≥1 星才解锁。 */
fun ProgressStore.isLevelUnlocked(index: Int, levels: List<CurriculumLevel>): Boolean =
    when {
        // Uses the same index bounds as isUnlocked, applied to levels.
        index <= 0 -> index == 0
        index >= levels.size -> false
        else -> levels[index - 1].lessons.all { stars(it.id) >= 1 }
    }

/** 关卡进度显示：已完成 = 有星星的课程数。 */
fun ProgressStore.completedLessons(level: CurriculumLevel): Int =
    level.lessons.count { stars(it.id) >= 1 }
