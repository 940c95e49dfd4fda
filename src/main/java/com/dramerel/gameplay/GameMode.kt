package com.dramerel.gameplay

/**
 * What kind of game a session is playing, and (for [CaptureGoal]) what its
 * win condition is.
 */
sealed class GameMode {
    /**
     * Race the AI to [target] captures rather than play the whole game.
     */
    data class CaptureGoal(val target: Int) : GameMode()

    /** A full game played to the end. */
    object FullGame : GameMode()
}
