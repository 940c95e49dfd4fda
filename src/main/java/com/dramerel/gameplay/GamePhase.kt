/*
 * Lists the states a game can be in: playing, thinking, a win for either side carrying a text, or
 * a draw.
 */
package com.dramerel.gameplay

sealed class GamePhase {
    object Playing : GamePhase()
    object Thinking : GamePhase()
    data class HumanWon(val text: String) : GamePhase()
    data class AiWon(val text: String) : GamePhase()
    object Draw : GamePhase()
}
