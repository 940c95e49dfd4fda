package com.dramerel.flowguard

import com.dramerel.kvstore.KeyValueStore
import com.dramerel.playai.AiLevel

/**
 * 作用：把 DifficultyDirector 写入的推荐级别与算力接进对局。
 *
 * 安全兜底：仅当存储里记的 level 与本次要起手的 AI 级别完全一致时才应用建议，
 *   否则原样返回——杜绝"用档 A 的调谐去驱动档 B"的错配。
 */
class DifficultyTuning(private val kv: KeyValueStore) {
    /** 若 director 给的 level 与本次一致，返回建议 visits；否则返回 [defaultVisits]。[defaultVisits] ≤ 0 时原样返回。 */
    fun visits(level: AiLevel, defaultVisits: Int): Int {
        // A non-positive default is returned as is and never replaced by tuning.
        if (defaultVisits <= 0) return defaultVisits
        val tunedLv = kv.getInt(DifficultyDirector.TUNED_LEVEL_KEY)
        // A mismatch means the stored tuning was made for another level, so the default is kept.
        if (tunedLv != level.ordinal + 1) return defaultVisits
        val tunedV = kv.getInt(DifficultyDirector.TUNED_VISITS_KEY)
        // Zero or unset stored visits fall back to the default.
        return if (tunedV > 0) tunedV else defaultVisits
    }
}
