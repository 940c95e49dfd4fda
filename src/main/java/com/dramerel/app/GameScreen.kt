/*
 * Renders the capture-goal Go match screen and runs the match lifecycle around a GameViewModel
 * held with remember. State flows from the view model and the rank store are collected into
 * Compose values. Effects keyed on those values send flow heartbeats, narration and capture
 * sounds, and run the end-of-game bookkeeping once when the phase first turns into a result. Setup
 * choices and coach state live here as MutableState holders, and startMatch receives those holders
 * so it can restart the view model and reset the screen from click callbacks. The setup sheet and
 * share dialog are drawn after the main column inside one Box so they overlay it, while the review
 * screen replaces the whole layout.
 */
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.cheerkit.CheerCopy
import com.dramerel.coachkit.CoachTip
import com.dramerel.coachkit.CoachTips
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.flowguard.PendingNotice
import com.dramerel.gameplay.GameMode
import com.dramerel.gameplay.GamePhase
import com.dramerel.gameplay.GameViewModel
import com.dramerel.narrator.Narrator
import com.dramerel.playai.AiLevel
import com.dramerel.rankchallenge.RankStore
import com.dramerel.sharecard.ShareCardData
import com.dramerel.soundfx.SoundFx
import kotlinx.coroutines.launch


@Composable
fun GameScreen(modifier: Modifier = Modifier) {
    // Held with remember and no keys, so one view model lives as long as this composable stays in
    // composition. A new instance is built if the screen leaves composition and comes back.
    val vm = remember { GameViewModel(engineRegistry = AppServices.flowTunedRegistry(), scope = AppServices.scope) }
    val board by vm.board.collectAsState()
    val phase by vm.phase.collectAsState()
    val lastMove by vm.lastMove.collectAsState()
    val flash by vm.flashCaptures.collectAsState()
    val msg by vm.message.collectAsState()
    val rank = AppServices.rank
    val rankPt by rank.points.collectAsState()
    val rankW by rank.wins.collectAsState()
    val rankL by rank.losses.collectAsState()

    // Starts true, so the setup sheet covers the screen on first entry; in this file only its
    // start button sets it back to false.
    var showSetup by remember { mutableStateOf(true) }
    var showReview by remember { mutableStateOf(false) }
    // 以下状态对象会整体交给 startMatch 读写
    val setupState = remember { mutableStateOf(GameSetup()) }
    // Each value is kept both as a holder and as a delegated var. The var is used for reads and
    // writes inside this function. The holder is what startMatch and requestCoachHint receive, so
    // they can write back into this screen's state from outside composition.
    var setup by setupState
    val pendingNoticesState = remember { mutableStateOf<List<PendingNotice>>(emptyList()) }
    var pendingNotices by pendingNoticesState
    val coachHintState = remember { mutableStateOf<GoPoint?>(null) }
    var coachHint by coachHintState
    val coachTextState = remember { mutableStateOf("") }
    var coachText by coachTextState
    val coachThinkingState = remember { mutableStateOf(false) }
    var coachThinking by coachThinkingState
    val coachTipState = remember { mutableStateOf<CoachTip?>(null) }
    var coachTip by coachTipState
    // Seeded with Playing so that the first finished phase counts as a change. startMatch sets it
    // back to Playing on every restart for the same reason.
    val lastPhaseState = remember { mutableStateOf<GamePhase?>(GamePhase.Playing) }
    var lastPhase by lastPhaseState
    val narrator = AppServices.narrator
    var shareCard by remember { mutableStateOf<ShareCardData?>(null) }

    // Keyed on Unit, so it is set up once when the screen enters composition. The object
    // GameSessionDisposable returns is the effect's disposal result and runs when the screen
    // leaves composition.
    DisposableEffect(Unit) { GameSessionDisposable() }

    // 有落子时记一次心流心跳
    val moveCount = board.moveHistory.size
    // Re-runs whenever the history length changes, including when undo shrinks it. No heartbeat is
    // sent at a count of 0, as right after a restart.
    LaunchedEffect(moveCount) {
        if (moveCount > 0) {
            AppServices.flowDepth.heartbeat()
        }
    }

    // 旁白 + 音效
    LaunchedEffect(msg) {
        // Keyed on the message text, so an identical message repeated back to back is spoken only
        // once. Messages containing 想棋 are still shown but are never spoken.
        if (!msg.contains("想棋")) narrator.speak(msg)
    }
    // Keyed on the number of flashing points rather than on the list itself, so a new capture set
    // of the same size as the last one does not restart the effect. An empty list never plays the
    // sound.
    LaunchedEffect(flash.size) {
        if (flash.isNotEmpty()) AppServices.playSound(SoundFx.CAPTURE)
    }
    // 局终结算：记录胜负，结算闸门并取出待提示的通知
    LaunchedEffect(phase) {
        val p = phase
        val prev = lastPhase
        lastPhase = p
        // Settlement runs only when the phase has changed into something other than Playing or
        // Thinking. Example: Thinking → HumanWon passes once; if the effect restarts while
        // HumanWon is still set, prev equals p and nothing happens. Phases other than the two
        // result types skip the when branches but still run the gate, flow and rest steps below.
        if (p != prev && p != GamePhase.Playing && p != GamePhase.Thinking) {
            when (p) {
                is GamePhase.HumanWon -> {
                    rank.record(true, vm.level)
                    AppServices.difficultyDirector.record(true)
                    AppServices.playSound(SoundFx.WIN)
                    narrator.speak("${p.text} ${CheerCopy.winText()}")
                    AppServices.interest.recordGameEnded(true)
                    // Only a win keeps the share card for display. rank.wins is read after
                    // rank.record has run for this game.
                    shareCard = AppServices.shareCards.onGameEnded(true, rank.wins.value)
                }
                is GamePhase.AiWon -> {
                    rank.record(false, vm.level)
                    AppServices.difficultyDirector.record(false)
                    narrator.speak("${p.text} ${CheerCopy.loseText()}")
                    AppServices.interest.recordGameEnded(false)
                    // On a loss the result of onGameEnded is discarded, so no share dialog opens.
                    AppServices.shareCards.onGameEnded(false, rank.wins.value)
                }
                else -> {}
            }
            // Settlement is entered before takePending, so the notices are collected only after
            // the game is marked as settled. The resulting list is shown under the result banner.
            AppServices.gate.enterSettlement()
            AppServices.flowDepth.end()
            AppServices.restReminder.settle()
            pendingNotices = AppServices.gate.takePending()
        }
    }

    // Review takes over the whole screen by returning early. The effects above are declared before
    // the return, so they stay active while reviewing.
    if (showReview) {
        ReviewScreen(
            boardSize = vm.boardSize,
            document = vm.exportSGF(),
            onClose = { showReview = false },
        )
        return
    }

    // The Box layers its children in call order: the scrolling column first, then the setup sheet
    // and the share dialog on top of it.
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
            // Only reopens the sheet; the current game keeps its state until the sheet's start
            // button calls startMatch.
            OutlinedButton(onClick = { showSetup = true }) { Text("开始对局") }
        }

        RankBar(rank, rankPt, rankW, rankL)

        // score banner — human capture count vs AI's
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both chips use the same captureTarget, because the match ends when either side
            // reaches it first.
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
                // Dismissing only hides the card. startMatch sets a new tip when the next game
                // starts.
                Text("✕", color = secondaryText, modifier = Modifier.clickable { coachTip = null })
            }
        }

        Box {
            // The tap lambda is remembered against vm, so BoardView gets the same instance across
            // recompositions and every tap is forwarded to vm.tap.
            BoardView(
                board, lastMove, targetHint = coachHint, flashCaptures = flash,
                onTap = remember(vm) { { p: GoPoint -> vm.tap(p) } },
            )
            // The spinner card is drawn over the centre of the board only while the phase is
            // Thinking.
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
        // Coach text is cleared when a hint request starts and when a match restarts, so an empty
        // string hides this line.
        if (coachText.isNotEmpty()) {
            Text(coachText, Modifier.padding(horizontal = 16.dp), color = Color(0xFF3D7BE0), fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { vm.undo() }) { Text("悔棋") }
            OutlinedButton(onClick = { vm.humanPass() }) { Text("停一手") }
            // The button clears the old text and sets coachThinking before it launches the
            // request. This disables the button at once and shows the small spinner. In this file
            // only requestCoachHint receives the holder that can set the flag back to false. The
            // request runs on AppServices.scope, so it is not cancelled when this screen leaves
            // composition.
            Button(
                onClick = {
                    coachThinking = true; coachText = ""
                    AppServices.scope.launch {
                        requestCoachHint(vm, narrator, coachHintState, coachTextState, coachThinkingState)
                    }
                },
                enabled = !coachThinking && vm.isHumanTurn,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3D7BE0)),
            ) {
                if (coachThinking) CircularProgressIndicator(Modifier.width(16.dp).height(16.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("💡 支招")
            }
        }

        // Both finished phases show a banner, the pending notices, a restart that forces
        // OpponentIntent.SAME_AGAIN without changing the saved setup, and a review button.
        when (val p = phase) {
            is GamePhase.HumanWon -> {
                Banner(p.text, boardGreen)
                Text(CheerCopy.winText(), color = secondaryText, fontSize = 12.sp)
                pendingNotices.forEach { NoticeCard(it) }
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
        // The sheet keeps no state of its own: each chip hands a modified copy back through
        // onChange. onStart closes the sheet before startMatch reads setupState.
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
    // Non-null only after a win; the dialog's close callback clears it.
    shareCard?.let { ShareCardDialog(it) { shareCard = null } }
    } // Box
}

// Draws the rank tier, the progress toward the next tier and the win/loss record.
@Composable
private fun RankBar(rank: RankStore, points: Int, wins: Int, losses: Int) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(white80, RoundedCornerShape(12.dp)).padding(10.dp)
    ) {
        Row {
            Text("🏆 ${rank.tier.name}", color = accentOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // nextTier is null at the top tier, which switches to the fixed top-tier text.
            // Example: next.minPoints 300 and points 250 give 还差 50 分.
            val next = rank.nextTier
            Text(
                if (next != null) "距 ${next.name} 还差 ${next.minPoints - points} 分" else "已到顶！三段大师 🎉",
                color = secondaryText, fontSize = 11.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fraction is clamped to 0..1 before it becomes a width fraction, so 1.2 fills the
            // bar and a negative value leaves it empty.
            val p = rank.progressToNext.toFloat()
            Box(Modifier.weight(1f).height(6.dp).background(Color(0xFFEDE4D6), RoundedCornerShape(3.dp))) {
                Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(6.dp).background(accentOrange, RoundedCornerShape(3.dp)))
            }
            Text("$points 分 · ${wins}胜 ${losses}负", color = secondaryText, fontSize = 10.sp)
        }
    }
}

// ScoreChip draws a rounded score card with a title, a capture count and an optional target;
// Banner draws a tinted pill-shaped label around a line of text.

@Composable
private fun ScoreChip(
    title: String, captures: Int, target: Int, tint: Color, modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(white80, RoundedCornerShape(12.dp))
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = secondaryText, fontSize = 11.sp, maxLines = 1)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(captures.toString(), color = tint, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A target of 0 or less shows only the count. Captures 2 with target 5 read as 2 / 5.
            if (target > 0) {
                Text(" / $target", color = secondaryText, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun Banner(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, so both ends are fully round. The background is the
    // text colour at 15% alpha.
    Text(
        text = text,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        color = color,
        fontWeight = FontWeight.Bold
    )
}

// 通知卡片
@Composable
private fun NoticeCard(notice: PendingNotice) {
    // Each pending notice gets one card, with a fixed leaf icon beside its title and message.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(boardGreen.copy(alpha = 0.12f), RoundedCornerShape(14.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
    ) {
        Text("🍃", fontSize = 20.sp)
        Column {
            Text(notice.title, color = inkText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(notice.message, color = secondaryText, fontSize = 11.sp)
        }
    }
}

// 再来一局按钮
@Composable
private fun PlayAgain(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick,
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(48.dp),
    ) { Text("再来一局", color = boardGreen, fontWeight = FontWeight.Bold) }
}

// 复盘按钮
@Composable
private fun ReviewButton(onClick: () -> Unit) {
    Button(onClick = onClick,
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
    ) { Text("复盘", color = Color.White, fontWeight = FontWeight.Bold) }
}

// 执子选择筹码上的文字（黑棋 / 白棋）。
@Composable
private fun blackChipLabel() = Text(GoPlayer.BLACK.cname)

@Composable
private fun whiteChipLabel() = Text(GoPlayer.WHITE.cname)

// The setup sheet: choices for board size, stone colour, capture target,
// AI level and opponent style, and the start button.
@Composable
private fun SetupSheet(
    setup: GameSetup,
    onChange: (GameSetup) -> Unit,
    onStart: () -> Unit,
) {
    // The outer column is a dimmed scrim. The background comes before the top padding, so the
    // scrim also covers the 60dp gap above the sheet. Its empty clickable consumes taps so they do
    // not reach the board behind it, and in this file the sheet closes only through start.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .padding(top = 60.dp)
            .clickable { /* 点遮罩不关闭 */ }
            .verticalScroll(rememberScrollState()),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(warmBackground, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(text = "新对局", color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            Text(text = "棋盘路数", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip compares itself with setup.boardSize, so a size outside these four
                // leaves no chip selected.
                for ((size, label) in listOf(5 to "5路", 9 to "9路✓", 13 to "13路", 19 to "19路")) {
                    FilterChip(
                        selected = setup.boardSize == size,
                        onClick = { onChange(setup.copy(boardSize = size)) },
                        label = { Text(label) },
                    )
                }
            }

            Text(text = "我执", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = setup.humanColor == GoPlayer.BLACK,
                    onClick = { onChange(setup.copy(humanColor = GoPlayer.BLACK)) },
                    label = { blackChipLabel() },
                )
                FilterChip(
                    selected = setup.humanColor == GoPlayer.WHITE,
                    onClick = { onChange(setup.copy(humanColor = GoPlayer.WHITE)) },
                    label = { whiteChipLabel() },
                )
            }

            Text(text = "吃子目标（先吃到就赢）", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // (1..9).take(5) yields 1 to 5 for this row, and the next row covers 6 to 9. Together
            // the two rows offer every target from 1 to 9.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..9).take(5).forEach { t ->
                    FilterChip(
                        selected = setup.captureTarget == t,
                        onClick = { onChange(setup.copy(captureTarget = t)) },
                        label = { Text("$t") },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (6..9).forEach { t ->
                    FilterChip(
                        selected = setup.captureTarget == t,
                        onClick = { onChange(setup.copy(captureTarget = t)) },
                        label = { Text("$t") },
                    )
                }
            }

            Text(text = "对手棋力", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per AiLevel entry, in declaration order; the same loop shape is used
                // for OpponentIntent below.
                for (lv in AiLevel.entries) {
                    FilterChip(
                        selected = setup.level == lv,
                        onClick = { onChange(setup.copy(level = lv)) },
                        label = { Text(lv.title) },
                    )
                }
            }

            Text(text = "今天想怎么下？", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (intent in OpponentIntent.entries) {
                    FilterChip(
                        selected = setup.intent == intent,
                        onClick = { onChange(setup.copy(intent = intent)) },
                        label = { Text(intent.title) },
                    )
                }
            }
            Text(
                text = "挑战更强会升半档，轻松一局会降半档；连赢连输时难度也会悄悄调整，让每一局都\"差一点就赢\"。",
                color = secondaryText,
                fontSize = 11.sp,
            )
            Text(
                text = "选『棋灵小伙伴』可完全离线对战；选 KataGo 段位需要在本机运行网关服务。",
                color = secondaryText,
                fontSize = 11.sp,
            )

            // onStart is the sheet's only way out: it hides the sheet and starts the match.
            PrimaryButton(text = "开始对局！", onClick = onStart)
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Rebuilds the match from the current setup and resets the screen state that belongs to the
 * previous game. It takes holders instead of values so it can run from click callbacks outside
 * composition. The replay buttons pass intentOverride, and the setup sheet leaves it null.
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
        setup.value.level, intentOverride ?: setup.value.intent,
    )
    // The view model receives tuning.level, not setup.value.level, so the engine's level comes
    // from the difficulty director. The capture target is passed in as the CaptureGoal mode.
    vm.restart(
        setup.value.boardSize,
        setup.value.humanColor,
        GameMode.CaptureGoal(setup.value.captureTarget),
        tuning.level,
    )
    // The coach hint, text and notices from the previous game are cleared. coachThinking is left
    // unchanged.
    coachHint.value = null
    coachText.value = ""
    pendingNotices.value = emptyList()
    // Resetting lastPhase to Playing lets the settlement effect treat the next result as a fresh
    // transition, even when the previous game ended the same way.
    lastPhase.value = GamePhase.Playing
    // The gate, rest reminder and flow timer are started here. The settlement effect later ends
    // the flow timer, settles the reminder and moves the gate into settlement.
    AppServices.gate.enterGame()
    // 开局即启动"用多了要提醒"的计时
    AppServices.restReminder.gameStarted()
    // 进入正式开局，启动心流计时
    AppServices.flowDepth.begin()
    // 开局锦囊：取一条开局类口诀并播报。
    val tip = CoachTips.openingTip()
    // The same tip fills the card and is spoken, so the card and the narration always match for a
    // new game.
    coachTip.value = tip
    narrator.speak("开局锦囊。${tip.text}")
}
