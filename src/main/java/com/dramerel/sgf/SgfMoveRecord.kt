/*
 * Flattens a player and move into three serializable ints and rebuilds them later. The secondary
 * constructor stores a pass as x=y=-1, and toPair maps those values back to a pass.
 */
package com.dramerel.sgf

import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint

import kotlinx.serialization.Serializable

/** 序列化友好的一手记录。 */
@Serializable
public data class SgfMoveRecord(val p: Int, val x: Int, val y: Int) {

    /** 非落子（如停一手）时 x=y=-1。 */
    public constructor(player: GoPlayer, move: GoMove) : this(
        p = player.raw,
        x = (move as? GoMove.Play)?.point?.x ?: -1,
        y = (move as? GoMove.Play)?.point?.y ?: -1,
    )

    public val toPair: Pair<GoPlayer, GoMove>
        get() {
            // Only p == 1 reads back as BLACK; any other stored value becomes WHITE.
            val player = if (p == 1) GoPlayer.BLACK else GoPlayer.WHITE
            // Only x is checked, so a record with a negative x becomes Pass whatever y holds.
            val move: GoMove = if (x < 0) GoMove.Pass else GoMove.Play(GoPoint(x, y))
            return player to move
        }
}
