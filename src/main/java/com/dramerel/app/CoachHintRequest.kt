package com.dramerel.app

import androidx.compose.runtime.MutableState
import com.dramerel.boardkernel.GoPoint
import com.dramerel.gameplay.GameViewModel

/** Ask the coach for a suggested move and show it as a hint for a while. */
internal suspend fun requestCoachHint(
    vm: GameViewModel,
    narrator: com.dramerel.narrator.Narrator,
    coachHint: MutableState<GoPoint?>,
    coachText: MutableState<String>,
    coachThinking: MutableState<Boolean>,
) {
    // Any exception from the engine call is caught and turned into the failure message below;
    // coroutine cancellation is passed on.
    runCatching { vm.coachSuggest() }
        .onSuccess { p ->
            if (p == null) {
                coachText.value = "教练觉得现在没有着急的好棋，先稳住～"
                narrator.speak(coachText.value)
            } else {
                coachHint.value = p
                coachThinking.value = false
                // The GTP label is shown as text, while its speakable form is used for the voice
                // line.
                val gtp = com.dramerel.boardkernel.GoBoard.gtpCoordinate(p, vm.boardSize)
                // Engine-labelled hint plus a mid-game tip.
                coachText.value = "${com.dramerel.coachkit.CoachPhrases.suggest(gtp)} ${com.dramerel.coachkit.CoachTips.midGameTip().text}"
                narrator.speak("${com.dramerel.coachkit.CoachPhrases.suggest(
                    com.dramerel.coachkit.CoachPhrases.speakable(gtp))}${com.dramerel.coachkit.CoachTips.midGameTip().text}")
                kotlinx.coroutines.delay(8000)   // keep the hint visible for 8 s, then clear
                coachHint.value = null
            }
        }
        .onFailure {
            if (it is kotlinx.coroutines.CancellationException) throw it
            coachText.value = "教练打了个盹儿，等一下再问～"
            narrator.speak(coachText.value)
        }
    // Always reached after success or failure; a suggested move has ended the thinking before its
    // 8 s hint delay.
    coachThinking.value = false
}
