package com.dramerel.app

import androidx.compose.runtime.DisposableEffectResult
import com.dramerel.narrator.Narrator

/** Stops any narration and ends the flow window when leaving the lesson. */
internal class LessonSessionDisposable(private val narrator: Narrator) : DisposableEffectResult {
    /**
     * Speech is stopped first so narration does not run on past the lesson; the gate is left as it
     * is.
     */
    override fun dispose() {
        narrator.stop()
        AppServices.flowDepth.end()
    }
}
