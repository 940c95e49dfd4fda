/*
 * Adjusts a persisted difficulty offset from win and loss streaks, and turns a base AI level plus
 * an opponent intent into a suggested level and visit count. record moves the offset and streaks
 * and writes all three back to the store. tuning reads the offset and stores its pick under the
 * companion keys, where DifficultyTuning reads it.
 */
package com.dramerel.flowguard

import com.dramerel.kvstore.KeyValueStore
import com.dramerel.playai.AiLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 动态难度导演：根据历史胜负记录调整难度偏移，并给出对局的级别与算力建议。
 */
class DifficultyDirector(private val kv: KeyValueStore) {

    private val offsetKey = "haohao.flow.offset.v1"
    private val winStreakKey = "haohao.flow.winStreak.v1"
    private val lossStreakKey = "haohao.flow.lossStreak.v1"
    private val tunedLevelKey = TUNED_LEVEL_KEY
    private val tunedVisitsKey = TUNED_VISITS_KEY

    /**
     * 自动偏移的绝对值上限。
     */
    val offsetCap = 0.9

    /**
     * Stored values are clamped on load, so an out-of-range saved offset never reaches tuning.
     */
    private val _autoOffset = MutableStateFlow(kv.getDouble(offsetKey).coerceIn(-offsetCap, offsetCap))
    val autoOffset: StateFlow<Double> = _autoOffset

    private val _winStreak = MutableStateFlow(kv.getInt(winStreakKey).coerceAtLeast(0))
    val winStreak: StateFlow<Int> = _winStreak

    private val _lossStreak = MutableStateFlow(kv.getInt(lossStreakKey).coerceAtLeast(0))
    val lossStreak: StateFlow<Int> = _lossStreak

    /**
     * 计算给定的调后开局参数。
     */
    fun tuning(base: AiLevel, intent: OpponentIntent): MatchTuning {
        // 基础级别 + 自动偏移 + 意愿偏移，限制在 1..5
        val effectiveValue = (base.ordinal + 1.0 + _autoOffset.value + intent.offset).coerceIn(1.0, 5.0)
        // Truncates rather than rounds: base ordinal 2, offset 0.4 and STEP_UP 0.5 give 3.9, so
        // level 3, while interpolatedVisits(3.9) gives about 104 visits.
        val rawLevel = effectiveValue.toInt().coerceIn(1, 5)
        // Falls back to LITTLE_HELPER when no entry sits at that position.
        val targetLevel = AiLevel.entries.find { it.ordinal + 1 == rawLevel } ?: AiLevel.LITTLE_HELPER

        // 计算等效算力访问深度（指数插值，消除级别边界的算力跳变）
        val targetVisits = interpolatedVisits(effectiveValue)

        // Overwrites the last suggestion on every call; DifficultyTuning applies it only when a
        // later request uses this same level.
        kv.putInt(tunedLevelKey, rawLevel)
        kv.putInt(tunedVisitsKey, targetVisits)

        return MatchTuning(targetLevel, targetVisits)
    }

    /**
     * 结算：根据每局胜负调整之后的难度偏移。
     */
    fun record(win: Boolean) {
        if (win) {
            _winStreak.value += 1
            _lossStreak.value = 0

            // 胜场抬升，连胜三局及以上抬升更多
            var newOffset = _autoOffset.value + 0.25
            // Example: an offset of 0 with a streak of two becomes 0.5 on the third win.
            if (_winStreak.value >= 3) {
                newOffset += 0.25
            }
            _autoOffset.value = newOffset.coerceIn(-offsetCap, offsetCap)
        } else {
            _lossStreak.value += 1
            _winStreak.value = 0

            // 败场降低偏移
            var newOffset = _autoOffset.value - 0.5
            // 连败两局及以上再多降 0.25
            if (_lossStreak.value >= 2) {
                newOffset -= 0.25
            }
            _autoOffset.value = newOffset.coerceIn(-offsetCap, offsetCap)
        }

        // Saved after the in-memory update, so a restart resumes the same offset and streaks.
        kv.putDouble(offsetKey, _autoOffset.value)
        kv.putInt(winStreakKey, _winStreak.value)
        kv.putInt(lossStreakKey, _lossStreak.value)
    }

    companion object {
        /**
         * DifficultyTuning reads the tuned level and visits under these keys.
         */
        const val TUNED_LEVEL_KEY = "haohao.flow.tunedLevel.v1"
        const val TUNED_VISITS_KEY = "haohao.flow.tunedVisits.v1"

        /**
         * 等效强度 → 算力（virtual visits）。对相邻真实级别的 playouts 做几何插值，
         * e=2 精确等于 L2 的 1，e=5 等于 L5，而非像 round() 那样在 L4/L5 之间一刀切；
         * 0/1 级保持 0。
         */
        fun interpolatedVisits(effective: Double): Int {
            val e = effective.coerceIn(1.0, 5.0)
            if (e < 2.0) return 0
            val anchors = mapOf(1 to 0, 2 to 1, 3 to 16, 4 to 128, 5 to 800)
            // Capped at 4 so that e=5.0 uses the 4→5 pair with frac 1 and yields exactly 800.
            val lo = e.toInt().coerceAtMost(4)
            val hi = lo + 1
            val a = anchors[lo] ?: return 0
            val b = anchors[hi] ?: return a
            if (a <= 0) return a
            val frac = e - lo
            if (frac <= 0.0) return a
            // Geometric step between anchors: e=3.5 gives 16·√8 ≈ 45.25, rounded to 45; e=2.5
            // gives 4.
            val interp = a * (b.toDouble() / a.toDouble()).pow(frac)
            return max(1, interp.roundToInt())
        }
    }
}
