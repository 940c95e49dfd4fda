/*
 * Asks the game model for a coach move, then shows and speaks the outcome. No move gives a
 * steadying message. A move is highlighted with its coordinate and a mid-game tip. Failures other
 * than cancellation fall back to a napping message.
 */
package com.dramerel.app

import androidx.compose.runtime.MutableState

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPoint
import com.dramerel.coachkit.CoachPhrases
import com.dramerel.coachkit.CoachTips
import com.dramerel.gameplay.GameViewModel
import com.dramerel.narrator.Narrator

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.refreshCoach(
    model: GameViewModel,
    narrator: Narrator,
    coachHint: MutableState<GoPoint?>,
    coachText: MutableState<String>,
    coachThinking: MutableState<Boolean>,
) { runCatching { model.coachSuggest() }.onSuccess { p ->
            if (p == null) {
                coachText.value = "教练觉得现在没有着急的好棋，先稳住～"
                narrator.speak(coachText.value)
            } else {
                coachHint.value = p
                coachThinking.value = false
                // The point becomes GTP text for this board size, which both the display and
                // speech lines below use.
                val gtp = GoBoard.gtpCoordinate(p, model.boardSize)
                coachText.value = "${CoachPhrases.suggest(gtp)} ${CoachTips.midGameTip().text}"
                // Speech passes the coordinate through the speakable form first, and joins the tip
                // without the space that the shown text has.
                narrator.speak(CoachPhrases.suggest(CoachPhrases.speakable(gtp)) + CoachTips.midGameTip().text)
                // The call suspends for the full eight seconds before clearing the highlight, so
                // the thinking flag below is reset only afterwards.
                delay(8000); coachHint.value = null  // 8秒后提示去除
            }
        }.onFailure { if (it is CancellationException) throw it; coachText.value = "教练打了个盹儿，等一下再问～"; narrator.speak(coachText.value) }
        coachThinking.value = false
    }
