/*
 * A move is either a stone at one point or a pass.
 */
package com.dramerel.boardkernel

sealed class GoMove {
    data class Play(val point: GoPoint) : GoMove()
    object Pass : GoMove()
}
