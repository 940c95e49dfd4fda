/*
 * Holds one serializable puzzle: stone positions for each colour as coordinate strings, the
 * accepted answer coordinates, and a mover derived from the optional player code.
 */
package com.dramerel.puzzles

import com.dramerel.boardkernel.GoPlayer
import kotlinx.serialization.Serializable

/**
 * 题目：局面由黑/白子坐标列表给出，
 * answers 为接受的答案坐标列表。
 */
@Serializable
data class Puzzle(
    val id: String,
    val tier: Int,
    val kind: String,
    val boardSize: Int,
    val black: List<String>,
    val white: List<String>,
    /** 轮到谁下："W" 为白，其余（含缺省）为黑 */
    val player: String? = null,
    val prompt: String,
    val answers: List<String>,     // 接受的答案坐标
    val explain: String,
    val hint: String? = null,
) {
    /**
     * With no backing field, serialization skips this, and it is recomputed from player on every
     * read; the match is case-sensitive, so "w" still gives black.
     */
    val mover: GoPlayer
        get() = if (player == "W") GoPlayer.WHITE else GoPlayer.BLACK
}
