package com.dramerel.app

import androidx.compose.runtime.DisposableEffectResult

/** Ends the flow window and the rest-reminder session and returns the gate to idle when leaving the game. */
internal class GameSessionDisposable : DisposableEffectResult {
    /**
     * The flow window is ended before the gate returns to idle, so that ordering is kept when
     * leaving.
     */
    override fun dispose() {
        AppServices.flowDepth.end()
        AppServices.restReminder.sessionEnded()
        AppServices.gate.exitToIdle()
    }
}
