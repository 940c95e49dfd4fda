package com.dramerel.famousgames

import kotlinx.serialization.Serializable

/** 棋手：B=黑 W=白 */
@Serializable
data class FamousMove(
    val player: String,     // "B" / "W"
    val coord: String,      // 棋盘坐标 or "pass"
    val comment: String? = null,
    val order: Int,
)
