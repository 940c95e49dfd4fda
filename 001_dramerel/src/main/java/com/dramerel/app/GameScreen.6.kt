package com.dramerel.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPoint
import com.dramerel.coachkit.CoachTip
import com.dramerel.coachkit.CoachTips
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.flowguard.PendingNotice
import com.dramerel.gameplay.GameMode
import com.dramerel.gameplay.GamePhase
import com.dramerel.gameplay.GameViewModel
import com.dramerel.narrator.Narrator

/**
 * Plain getters and setters for Compose state, so every read and write of screen state goes
 * through one named call.
 */
private fun readBoard(s: State<GoBoard>) = s.value
private fun readPhase(s: State<GamePhase>) = s.value
private fun readLastMove(s: State<GoPoint?>) = s.value
private fun readFlashCaptures(s: State<List<GoPoint>>) = s.value
private fun readMessage(s: State<String>) = s.value
private fun readRankPoints(s: State<Int>) = s.value
private fun readRankWins(s: State<Int>) = s.value
private fun readRankLosses(s: State<Int>) = s.value
private fun readShowSetup(s: MutableState<Boolean>) = s.value
private fun writeShowSetup(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readShowReview(s: MutableState<Boolean>) = s.value
private fun writeShowReview(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readSetup(s: MutableState<GameSetup>) = s.value
private fun writeSetup(s: MutableState<GameSetup>, v: GameSetup) { s.value = v }
private fun readPendingNotices(s: MutableState<List<PendingNotice>>) = s.value
private fun writePendingNotices(s: MutableState<List<PendingNotice>>, v: List<PendingNotice>) { s.value = v }
private fun readCoachHint(s: MutableState<GoPoint?>) = s.value
private fun writeCoachHint(s: MutableState<GoPoint?>, v: GoPoint?) { s.value = v }
private fun readCoachText(s: MutableState<String>) = s.value
private fun writeCoachText(s: MutableState<String>, v: String) { s.value = v }
private fun readCoachThinking(s: MutableState<Boolean>) = s.value
private fun writeCoachThinking(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readCoachTip(s: MutableState<CoachTip?>) = s.value
private fun writeCoachTip(s: MutableState<CoachTip?>, v: CoachTip?) { s.value = v }
private fun readLastPhase(s: MutableState<GamePhase?>) = s.value
private fun writeLastPhase(s: MutableState<GamePhase?>, v: GamePhase?) { s.value = v }

/**
 * Starts a new match from the current setup. An intentOverride applies only to this call's tuning
 * and does not change the stored setup.
 */
private fun startMatch(
    vm: GameViewModel,
    narrator: Narrator,
    setup: MutableState<GameSetup>,
    coachHint: MutableState<GoPoint?>,
    coachText: MutableState<String>,
    pendingNotices: MutableState<List<PendingNotice>>,
    lastPhase: MutableState<GamePhase?>,
    coachTip: MutableState<CoachTip?>,
    /**
     * 可直接指定本局的导演"意图"；为空则沿用本次设置。
     */
    intentOverride: OpponentIntent? = null,
) {
    // 由设置等级与开局意图算出真实的引擎参数。
    val tuning = AppServices.difficultyDirector.tuning(
        readSetup(setup).level, intentOverride ?: readSetup(setup).intent,
    )
    // The engine level comes from the director's tuning, not straight from the setup level, so the
    // chosen intent can move the real strength away from what the player picked.
    vm.restart(
        readSetup(setup).boardSize,
        readSetup(setup).humanColor,
        GameMode.CaptureGoal(readSetup(setup).captureTarget),
        tuning.level,
    )
    // Clears the previous game's hint, coach text and queued notices, so nothing from the last
    // match shows on the new board.
    writeCoachHint(coachHint, null)
    writeCoachText(coachText, "")
    writePendingNotices(pendingNotices, emptyList())
    // Marks the new game as already in Playing, so a phase-change check against this value won't
    // treat the start of a match as a transition.
    writeLastPhase(lastPhase, GamePhase.Playing)
    AppServices.gate.enterGame()
    // 开局即启动"用多了要提醒"的计时
    AppServices.restReminder.gameStarted()
    // 进入正式开局，启动心流计时
    AppServices.flowDepth.begin()
    // 开局锦囊：取一条开局类口诀并播报。
    val tip = CoachTips.openingTip()
    // The tip is stored before it is spoken, so the text on screen and the spoken words always
    // come from the same tip.
    writeCoachTip(coachTip, tip)
    narrator.speak("开局锦囊。${tip.text}")
}
