package com.dramerel.playai

import com.dramerel.boardkernel.GoPlayer

/**
 * AI 落子引擎接口。
 */
interface AiEnginePort {
    /**
     * FallbackEngine joins this value from both engines to build its own name.
     */
    val displayName: String
    /**
     * 在 [moves]（SGF 走子串 ["B:C3","W:pass",…]）基础上为当前 [color] 决定下一手。
     * 返回 SGF 走子串（如 "B:E5" / "W:pass"）。
     */
    suspend fun genMove(
        size: Int,
        komi: Double,
        handicap: Int,
        color: GoPlayer,
        visits: Int,
        moves: List<String>,
    ): String?
}
