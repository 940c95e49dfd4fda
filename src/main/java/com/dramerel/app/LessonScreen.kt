package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.dramerel.curriculum.Lesson
import com.dramerel.curriculum.LessonSessionViewModel
import com.dramerel.sharecard.ShareCardData
import com.dramerel.soundfx.SoundFx

/** 一节课：逐关答题，答完记星星；中途离开保存断点，下次从这一关接着来。 */
@Composable
fun LessonScreen(lesson: Lesson, onClose: () -> Unit) {
    val progress = AppServices.progress
    val narrator = AppServices.narrator
    // The session is rebuilt only when the lesson id changes. It resumes from the stored
    // checkpoint, or from step 0 with 0 wrong attempts when none exists.
    val vm = remember(lesson.id) {
        val ckpt = progress.checkpoint(lesson.id)
        LessonSessionViewModel(lesson, AppServices.scope, ckpt?.stepIndex ?: 0, ckpt?.wrongAttempts ?: 0)
    }
    val board by vm.board.collectAsState()
    val lastMove by vm.lastMove.collectAsState()
    val found by vm.foundPoints.collectAsState()
    val flash by vm.flashCaptures.collectAsState()
    val msg by vm.message.collectAsState()
    val stepIndex by vm.stepIndex.collectAsState()
    val wrong by vm.wrongAttempts.collectAsState()
    val showHint by vm.showHint.collectAsState()
    val showExplain by vm.showExplain.collectAsState()
    val finished by vm.finished.collectAsState()
    // Wrong attempts restored from the checkpoint are the baseline, so resuming plays no wrong
    // sound. Only new mistakes above this count do.
    val startWrong = remember(vm) { vm.wrongAttempts.value }
    var shareCard by remember { mutableStateOf<ShareCardData?>(null) }

    // begin() runs once per session view model. The returned LessonSessionDisposable handles
    // teardown when it leaves.
    DisposableEffect(vm) {
        AppServices.flowDepth.begin()
        LessonSessionDisposable(narrator)
    }
    // 断点随进度保存：中途返回或切换页面后，下次从这一关接着来。
    LaunchedEffect(stepIndex, wrong) {
        // Reads the live finished value, not the collected one, so no checkpoint is written once
        // the lesson has completed.
        if (!vm.finished.value) progress.saveCheckpoint(lesson.id, stepIndex, wrong)
    }
    // Runs for every new message, including the first one shown on entry.
    LaunchedEffect(msg) { narrator.speak(msg) }
    LaunchedEffect(wrong) { if (wrong > startWrong) AppServices.playSound(SoundFx.WRONG) }
    LaunchedEffect(showExplain) {
        if (showExplain) {
            AppServices.playSound(SoundFx.CORRECT)
            narrator.speak(vm.explain)
        }
    }
    // 通关结算：记星（同时清除断点）、记学习天数与兴趣统计，看看是否值得发喜报。
    LaunchedEffect(finished) {
        // The effect also runs while finished is false; this return makes settlement happen only
        // on the change to true.
        if (!finished) return@LaunchedEffect
        // The stored result uses the wrong-attempt count at the moment of finishing, including
        // attempts carried over from the checkpoint.
        progress.record(lesson.id, vm.wrongAttempts.value)
        progress.markStudiedToday()
        AppServices.interest.recordLessonCompleted(lesson.id)
        AppServices.playSound(SoundFx.STAR)
        narrator.speak("闯关成功！你得到了 ${vm.earnedStars} 颗星星")
        // A non-null card opens the dialog at the bottom of this screen, and dismissing it sets
        // the card back to null.
        shareCard = AppServices.shareCards.onLessonCompleted(lesson.title, progress.totalStars, progress.streakDays.value)
    }

    // The message line is blanked once finished, so the last step's prompt does not stay above the
    // result.
    TrainingColumn(lesson.title, vm.progressText, if (finished) "" else msg, onClose) {
        if (finished) {
            Text("闯关成功！", color = boardGreen, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(buildString { repeat(3) { append(if (it < vm.earnedStars) "★" else "☆") } }, color = Color(0xFFF5B301), fontSize = 40.sp)
            PrimaryButton("回到地图", Modifier.padding(horizontal = 16.dp), onClick = onClose)
        } else {
            // The story shows only on step 0, so a lesson resumed at a later step opens without
            // it.
            if (stepIndex == 0) Text(lesson.story, Modifier.padding(horizontal = 16.dp), color = secondaryText, fontSize = 13.sp)
            BoardView(
                board, lastMove, Modifier.padding(horizontal = 16.dp),
                foundPoints = found, targetHint = vm.visualHintPoint, flashCaptures = flash,
                onTap = { p -> AppServices.flowDepth.heartbeat(); vm.tap(p) },
            )
            TrainingFeedback(if (showHint) vm.hint else null, if (showExplain) vm.explain else null, onHint = { vm.showHint.value = true })
            // The next-step button appears only after the explanation is showing, that is after a
            // correct answer.
            if (showExplain) PrimaryButton("下一关", Modifier.padding(horizontal = 16.dp), onClick = { vm.nextStep() })
        }
    }
    shareCard?.let { ShareCardDialog(it) { shareCard = null } }
}

/** 课程与做题共用的页面骨架：返回、标题、副标题、当前提示语，下面是可滚动的内容。 */
@Composable
internal fun TrainingColumn(title: String, subtitle: String, message: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Scroll is applied before padding, so the header scrolls away with the content instead of
    // staying pinned.
    Column(
        Modifier.fillMaxSize().background(warmBackground).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onClose) { Text("返回") }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(title, color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = secondaryText, fontSize = 12.sp)
            }
        }
        // An empty message draws nothing and takes no spacing slot.
        if (message.isNotEmpty()) {
            Text(message, Modifier.padding(horizontal = 16.dp), color = inkText, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
        content()
    }
}

/** 棋盘下方的提示按钮、提示内容和答对后的讲解。 */
@Composable
internal fun TrainingFeedback(hint: String?, explain: String?, onHint: () -> Unit) {
    // Once an explanation exists it replaces both the hint button and any hint text.
    if (explain != null) {
        Text(
            explain,
            Modifier.padding(horizontal = 16.dp).fillMaxWidth().background(boardGreen.copy(alpha = 0.12f), RoundedCornerShape(14.dp)).padding(12.dp),
            color = inkText, fontSize = 13.sp,
        )
    } else {
        OutlinedButton(onClick = onHint) { Text("💡 提示") }
        if (hint != null) Text(hint, Modifier.padding(horizontal = 16.dp), color = Color(0xFF3D7BE0), fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
