package com.dramerel.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.puzzles.LadderMove
import com.dramerel.puzzles.PuzzleSessionViewModel
import com.dramerel.soundfx.SoundFx

/** 死活题闯关：难度跟着天梯走，答完一题看讲解再下一题。 */
@Composable
fun PuzzleScreen(onClose: () -> Unit) {
    val pool = AppServices.puzzlePool
    if (pool.isEmpty()) {
        TrainingColumn("死活题闯关", "", "", onClose) {
            Text("题库加载失败，请检查 Puzzles.json", Modifier.padding(24.dp), color = secondaryText)
        }
        return
    }
    val narrator = AppServices.narrator
    val vm = remember { PuzzleSessionViewModel(pool, AppServices.puzzleLadder, AppServices.scope) }
    val board by vm.board.collectAsState()
    val lastMove by vm.lastMove.collectAsState()
    val found by vm.foundPoints.collectAsState()
    val flash by vm.flashCaptures.collectAsState()
    val msg by vm.message.collectAsState()
    val wrong by vm.wrongAttempts.collectAsState()
    val showHint by vm.showHint.collectAsState()
    val showExplain by vm.showExplain.collectAsState()
    val solved by vm.solvedCount.collectAsState()
    val ladderMove by vm.lastLadderMove.collectAsState()

    DisposableEffect(vm) {
        AppServices.flowDepth.begin()
        LessonSessionDisposable(narrator)
    }
    LaunchedEffect(msg) { narrator.speak(msg) }
    LaunchedEffect(wrong) { if (wrong > 0) AppServices.playSound(SoundFx.WRONG) }
    LaunchedEffect(showExplain) {
        if (showExplain) {
            AppServices.playSound(if (ladderMove == LadderMove.UP) SoundFx.STAR else SoundFx.CORRECT)
            narrator.speak(vm.explain)
        }
    }

    TrainingColumn("死活题闯关 · ${vm.tierTitle}", "已解 $solved 题", msg, onClose) {
        BoardView(
            board, lastMove, Modifier.padding(horizontal = 16.dp),
            foundPoints = found, targetHint = vm.visualHintPoint, flashCaptures = flash,
            onTap = { p -> AppServices.flowDepth.heartbeat(); vm.tap(p) },
        )
        TrainingFeedback(if (showHint) vm.hint else null, if (showExplain) vm.explain else null, onHint = { vm.showHint.value = true })
        if (showExplain) {
            ladderMove?.let { Text(it.toast, color = accentOrange, fontSize = 13.sp) }
            PrimaryButton("下一题", Modifier.padding(horizontal = 16.dp), onClick = { vm.nextPuzzle() })
        }
    }
}
