package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.boardkernel.GoPoint
import com.dramerel.cheerkit.CheerCopy
import com.dramerel.coachkit.CoachTip
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.flowguard.PendingNotice
import com.dramerel.gameplay.GamePhase
import com.dramerel.gameplay.GameViewModel
import com.dramerel.soundfx.SoundFx
import kotlinx.coroutines.launch

@Composable
fun GameScreen(modifier: Modifier = Modifier) {
    // Created once per composition and kept across recompositions; the board, phase and counters
    // below all come from this instance.
    val vm = remember { GameViewModel(flowTunedRegistry = AppServices.flowTunedRegistry(), scope = AppServices.scope) }
    val board by vm.board.collectAsState()
    val phase by vm.phase.collectAsState()
    val lastMove by vm.lastMove.collectAsState()
    val flash by vm.flashCaptures.collectAsState()
    val msg by vm.message.collectAsState()
    val rank = AppServices.rank
    val rankPt by rank.points.collectAsState()
    val rankW by rank.wins.collectAsState()
    val rankL by rank.losses.collectAsState()

    var showSetup by remember { mutableStateOf(true) }
    var showReview by remember { mutableStateOf(false) }
    // 以下状态对象会整体交给 startMatch 读写
    val setupState = remember { mutableStateOf(GameSetup()) }
    var setup by setupState
    val pendingNoticesState = remember { mutableStateOf<List<PendingNotice>>(emptyList()) }
    var pendingNotices by pendingNoticesState
    val coachHintState = remember { mutableStateOf<GoPoint?>(null) }
    var coachHint by coachHintState
    val coachTextState = remember { mutableStateOf("") }
    var coachText by coachTextState
    var coachThinking by remember { mutableStateOf(false) }
    val coachTipState = remember { mutableStateOf<CoachTip?>(null) }
    var coachTip by coachTipState
    val lastPhaseState = remember { mutableStateOf<GamePhase>(GamePhase.Playing) }
    var lastPhase by lastPhaseState
    val narrator = AppServices.narrator

    DisposableEffect(Unit) { onDispose { } }

    // 有落子时记一次心流心跳
    val moveCount = board.moveHistory.size
    LaunchedEffect(moveCount) {
        // Keyed on the move count; an undo that shrinks history also fires, and zero moves (a
        // fresh board) records no heartbeat.
        if (moveCount > 0) {
            AppServices.flowDepth.heartbeat()
        }
    }

    // 旁白 + 音效
    LaunchedEffect(msg) {
        // Thinking messages are skipped so the narrator does not read out every "opponent is
        // thinking" update between moves.
        if (!msg.contains("想棋")) narrator.speak(msg)
    }
    // Keyed on the size rather than the list, so a capture of the same stone count twice in a row
    // plays the sound only once; an empty flash never plays.
    LaunchedEffect(flash.size) {
        if (flash.isNotEmpty()) AppServices.playSound(SoundFx.CAPTURE)
    }
    // 局终结算：记录胜负，结算闸门并取出待提示的通知
    LaunchedEffect(phase) {
        val p = phase
        val prev = lastPhase
        lastPhase = p
        // Fires only on a real change into a finished phase, so recomposition or returning to the
        // same result never records a second win or loss; lastPhase is updated first so a re-run
        // of this effect sees prev equal to p and skips.
        if (p != prev && p != GamePhase.Playing && p != GamePhase.Thinking) {
            when (p) {
                is GamePhase.HumanWon -> {
                    rank.record(true, vm.level)
                    AppServices.difficultyDirector.record(true)
                    AppServices.playSound(SoundFx.WIN)
                    narrator.speak("${p.text} ${CheerCopy.winText()}")
                }
                is GamePhase.AiWon -> {
                    rank.record(false, vm.level)
                    AppServices.difficultyDirector.record(false)
                    narrator.speak("${p.text} ${CheerCopy.loseText()}")
                }
                else -> {}
            }
            AppServices.gate.enterSettlement()
            AppServices.flowDepth.end()
            AppServices.restReminder.settle()
            // Settlement, flow end and rest settling run before takePending so the notices they
            // queue are included in this game's list.
            pendingNotices = AppServices.gate.takePending()
        }
    }

    // The review replaces the whole game screen and returns early; the effects above stay
    // registered, so settlement logic is unaffected while reviewing.
    if (showReview) {
        ReviewScreen(
            boardSize = vm.boardSize,
            document = vm.exportSGF(),
            onClose = { showReview = false },
        )
        return
    }

    Box(modifier.fillMaxSize().background(warmBackground)) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 标题行
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("对弈吧", Modifier.weight(1f), color = inkText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            OutlinedButton(onClick = { showSetup = true }) { Text("开始对局") }
        }

        RankBar(rank, rankPt, rankW, rankL)

        // score banner — human capture count vs AI's
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both chips share one capture target, so the first side to reach it is the one shown
            // as the winner.
            ScoreChip("你", vm.humanCaptures, vm.captureTarget, accentOrange, Modifier.weight(1f))
            ScoreChip(vm.level.title, vm.aiCaptures, vm.captureTarget, boardGreen, Modifier.weight(1f))
        }

        // coach tip card
        coachTip?.let { t ->
            Row(
                Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                    .background(Color(0x143D7BE0), RoundedCornerShape(14.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(t.emoji, fontSize = 26.sp)
                Text(t.text, Modifier.weight(1f), color = inkText, fontSize = 13.sp)
                Text("✕", color = secondaryText, modifier = Modifier.clickable { coachTip = null })
            }
        }

        Box {
            BoardView(
                board, lastMove, hintPoint = coachHint, flash = flash,
                onTapIntersection = remember(vm) { { p -> vm.tap(p) } },
            )
            if (phase == GamePhase.Thinking) {
                Column(
                    Modifier.align(Alignment.Center)
                        .background(Color(0xCCFFFFFF), RoundedCornerShape(10.dp)).padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
                    content = {
                        CircularProgressIndicator(color = accentOrange)
                        Text("对方想棋中…", color = inkText, fontSize = 12.sp)
                    },
                )
            }
        }

        Text(msg, Modifier.padding(horizontal = 16.dp), color = inkText, fontSize = 13.sp, textAlign = TextAlign.Center)
        if (coachText.isNotEmpty()) {
            Text(coachText, Modifier.padding(horizontal = 16.dp), color = Color(0xFF3D7BE0), fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { vm.undo() }) { Text("悔棋") }
            OutlinedButton(onClick = { vm.humanPass() }) { Text("停一手") }
            Button(
                onClick = {
                    coachThinking = true; coachText = ""
                    AppServices.scope.launch {
                        fetchCoachTip(vm, narrator,
                            { h -> coachHint = h }, { t -> coachText = t }, { thinking -> coachThinking = thinking })
                    }
                },
                enabled = !coachThinking && vm.isHumanTurn,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3D7BE0)),
            ) {
                if (coachThinking) CircularProgressIndicator(Modifier.width(16.dp).height(16.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("💡 支招")
            }
        }

        when (val p = phase) {
            is GamePhase.HumanWon -> {
                Banner(p.text, boardGreen)
                Text(CheerCopy.winText(), color = secondaryText, fontSize = 12.sp)
                pendingNotices.forEach { NoticeCard(it) }
                // Play-again passes SAME_AGAIN to keep the current opponent, whereas starting from
                // the setup sheet uses startMatch's default intent.
                PlayAgain { startMatch(vm, narrator, setupState, coachHintState, coachTextState,
                    pendingNoticesState, lastPhaseState, coachTipState, OpponentIntent.SAME_AGAIN) }
                ReviewButton { showReview = true }
            }
            is GamePhase.AiWon -> {
                Banner(p.text, accentOrange)
                Text(CheerCopy.loseText(), color = secondaryText, fontSize = 12.sp, textAlign = TextAlign.Center)
                pendingNotices.forEach { NoticeCard(it) }
                PlayAgain { startMatch(vm, narrator, setupState, coachHintState, coachTextState,
                    pendingNoticesState, lastPhaseState, coachTipState, OpponentIntent.SAME_AGAIN) }
                ReviewButton { showReview = true }
            }
            else -> {}
        }

        Spacer(Modifier.height(8.dp))
    }

    // 设置面板
    if (showSetup) {
        SetupSheet(
            setup = setup,
            onChange = { setup = it },
            onStart = {
                showSetup = false
                startMatch(vm, narrator, setupState, coachHintState, coachTextState,
                    pendingNoticesState, lastPhaseState, coachTipState)
            },
        )
    }
    } // Box
}
