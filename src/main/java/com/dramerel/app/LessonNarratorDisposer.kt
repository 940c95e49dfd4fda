/*
 * When the surrounding Compose effect is disposed, this stops the narrator's speech and then ends
 * the shared AppServices flowDepth tracking.
 */
package com.dramerel.app

import androidx.compose.runtime.DisposableEffectResult
import com.dramerel.narrator.Narrator

/** 小课堂伴音 disposer：离开时停止旁白，并结束 flowDepth 追踪。 */
private class LessonNarratorDisposer(
    private val narrator: Narrator,
) : DisposableEffectResult {
    override fun dispose() {
        narrator.stop()
        AppServices.flowDepth.end()
    }
}
