/*
 * Keeps a difficulty tier between 1.0 and 5.0 that moves in half steps. Each record call updates a
 * rolling window of the last 20 results and two streak counters, applies at most one shift, then
 * writes all four values to the key-value store, from which the constructor reloads them.
 */
package com.dramerel.puzzles

import com.dramerel.kvstore.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 自适应关卡天梯：连对升档加深、连错降档放简、以近期正确率微调。渐进（半档移动）。 */
class PuzzleLadder(private val kv: KeyValueStore) {
    private val tierKey = "haohao.puzzle.tier.v1"
    private val correctStreakKey = "haohao.puzzle.correctStreak.v1"
    private val wrongStreakKey = "haohao.puzzle.wrongStreak.v1"
    private val windowKey = "haohao.puzzle.window.v1"

    private val _tier = MutableStateFlow(loadTier())
    val tier: StateFlow<Double> = _tier

    private val _correctStreak = MutableStateFlow(max(0, kv.getInt(correctStreakKey)))
    val correctStreak: StateFlow<Int> = _correctStreak

    private val _wrongStreak = MutableStateFlow(max(0, kv.getInt(wrongStreakKey)))
    val wrongStreak: StateFlow<Int> = _wrongStreak

    private val _window = MutableStateFlow(loadWindow())
    val window: StateFlow<List<Boolean>> = _window

    val accuracy: Double?
        get() = if (_window.value.isEmpty()) null else _window.value.count { it }.toDouble() / _window.value.size

    /**
     * Rounds half up, so tiers 2.5 and 3.0 both give index 3.
     */
    val nextTierIndex: Int get() = _tier.value.roundToInt()

    fun record(correct: Boolean): LadderMove? {
        // Appending first lets the accuracy check below include the answer just given.
        _window.value = (_window.value + correct).takeLast(WINDOW_SIZE)
        var move: LadderMove? = null
        if (correct) {
            _correctStreak.value += 1
            _wrongStreak.value = 0
            // A third correct answer in a row raises the tier half a step and restarts the count.
            if (_correctStreak.value >= 3) { move = shift(LadderMove.UP); _correctStreak.value = 0 }
        } else {
            _wrongStreak.value += 1
            _correctStreak.value = 0
            // Two misses in a row lower the tier half a step and restart the count.
            if (_wrongStreak.value >= 2) { move = shift(LadderMove.DOWN); _wrongStreak.value = 0 }
        }
        // Accuracy adjusts the tier only when no streak shift happened and at least 8 results
        // exist, and it keeps firing while accuracy stays outside the band: 9 of 10 correct (0.9 >
        // 0.85) raises, 5 of 10 (0.5 < 0.6) lowers.
        if (move == null && _window.value.size >= MIN_WINDOW_FOR_ANCHOR) {
            val rate = accuracy
            if (rate != null) {
                when {
                    rate > EASY_CEILING -> move = shift(LadderMove.UP)
                    rate < HARD_FLOOR -> move = shift(LadderMove.DOWN)
                }
            }
        }
        persist()
        return move
    }

    private fun shift(move: LadderMove): LadderMove {
        _tier.value = when (move) {
            // At either limit the tier stays put but the move is still returned.
            LadderMove.UP -> minOf(MAX_TIER, _tier.value + 0.5)
            LadderMove.DOWN -> maxOf(MIN_TIER, _tier.value - 0.5)
        }
        return move
    }

    private fun loadTier(): Double {
        val stored = kv.getDouble(tierKey)
        // A stored 0.0 is read as the lowest tier, and other values are clamped to 1.0 to 5.0.
        return min(MAX_TIER, max(MIN_TIER, if (stored == 0.0) MIN_TIER else stored))
    }

    private fun loadWindow(): List<Boolean> {
        val raw = kv.getString(windowKey)
        // Only '1' reads as correct; any other character reads as a miss.
        return if (raw.isBlank()) emptyList() else raw.map { it == '1' }.takeLast(WINDOW_SIZE)
    }

    private fun persist() {
        kv.putDouble(tierKey, _tier.value)
        kv.putInt(correctStreakKey, _correctStreak.value)
        kv.putInt(wrongStreakKey, _wrongStreak.value)
        kv.putString(windowKey, _window.value.joinToString("") { if (it) "1" else "0" })
    }

    companion object {
        const val MIN_TIER = 1.0
        const val MAX_TIER = 5.0
        const val WINDOW_SIZE = 20
        const val MIN_WINDOW_FOR_ANCHOR = 8
        const val EASY_CEILING = 0.85
        const val HARD_FLOOR = 0.6
    }
}
