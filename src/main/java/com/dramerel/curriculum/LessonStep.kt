package com.dramerel.curriculum

import com.dramerel.boardkernel.GoPlayer
import kotlinx.serialization.Serializable

/**
 * One interactive lesson step: a board position, a prompt and the accepted answers.
 */
@Serializable
data class LessonStep(
    val kind: String,
    val boardSize: Int,
    val black: List<String>,
    val white: List<String>,
    val player: String? = null,
    val prompt: String,
    val answers: List<String>,
    val explain: String,
    val hint: String? = null,
) {
    /**
     * Only the exact string "W" selects white; null, "B", lowercase "w" or any other value falls
     * back to black, so steps without a player are played by black.
     */
    val mover: GoPlayer get() = if (player == "W") GoPlayer.WHITE else GoPlayer.BLACK
}
