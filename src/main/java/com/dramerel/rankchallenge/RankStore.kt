package com.dramerel.rankchallenge

import com.dramerel.kvstore.KeyValueStore
import com.dramerel.playai.AiLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 段位：达到 [minPoints] 积分即升入。 */
data class RankTier(val name: String, val minPoints: Int)

/**
 * 段位挑战：在对弈吧里赢棋攒积分，从入门生一路升到三段。
 * 赢一局加 10 ×（档位编号），输一局扣 2 分，最低 0 分。
 */
class RankStore(private val kv: KeyValueStore) {
    private val pointsKey = "haohao.rank.points.v1"
    private val winsKey = "haohao.rank.wins.v1"
    private val lossesKey = "haohao.rank.losses.v1"

    /**
     * Negative stored counts are read back as 0.
     */
    private val _points = MutableStateFlow(kv.getInt(pointsKey).coerceAtLeast(0))
    val points: StateFlow<Int> = _points
    private val _wins = MutableStateFlow(kv.getInt(winsKey).coerceAtLeast(0))
    val wins: StateFlow<Int> = _wins
    private val _losses = MutableStateFlow(kv.getInt(lossesKey).coerceAtLeast(0))
    val losses: StateFlow<Int> = _losses

    /** 当前积分所在的段位。 */
    val tier: RankTier get() = TIERS.last { it.minPoints <= _points.value }

    /** 下一段位；已到三段时为 null。 */
    val nextTier: RankTier? get() = TIERS.firstOrNull { it.minPoints > _points.value }

    /** 当前段位到下一段位的进度 0..1；到顶为 1。 */
    val progressToNext: Double
        get() {
            val next = nextTier ?: return 1.0
            val from = tier.minPoints
            // With 50 points, the tier is 10级 (30) and the next is 5级 (80), so (50 − 30) / 50 =
            // 0.4. The divisor is never 0 because the tiers strictly increase.
            return (_points.value - from).toDouble() / (next.minPoints - from)
        }

    fun record(win: Boolean, level: AiLevel) {
        if (win) {
            // Worth 10 per level step. For example, the level with ordinal 2 adds 30.
            _points.value += 10 * (level.ordinal + 1)
            _wins.value += 1
        } else {
            // Floored at 0, so a loss at 1 point leaves 0 rather than -1.
            _points.value = (_points.value - 2).coerceAtLeast(0)
            _losses.value += 1
        }
        // Persisted after every result so totals survive a restart.
        kv.putInt(pointsKey, _points.value)
        kv.putInt(winsKey, _wins.value)
        kv.putInt(lossesKey, _losses.value)
    }

    companion object {
        /**
         * Must stay ascending and start at 0. Points never drop below 0, and tier uses last, which
         * throws if no entry matches.
         */
        val TIERS = listOf(
            RankTier("入门生", 0),
            RankTier("10级", 30),
            RankTier("5级", 80),
            RankTier("1级", 150),
            RankTier("初段", 250),
            RankTier("二段", 400),
            RankTier("三段", 600),
        )
    }
}
