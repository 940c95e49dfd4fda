package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.playai.AiLevel

// The setup sheet: choices for board size, stone colour, capture target,
// AI level and opponent style, and the start button.
@Composable
private fun SetupSheet(
    setup: GameSetup,
    onChange: (GameSetup) -> Unit,
    onStart: () -> Unit,
) {
    // Scrolling sits on the outer column, after the 60dp top padding, so tall content (nine
    // capture chips, every level) scrolls as one sheet rather than clipping on short screens.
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
                .background(WarmBackground, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(text = "新对局", color = InkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            Text(text = "棋盘路数", color = SecondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection compares only the size number, so the check mark in the 9 label is
                // fixed text and does not follow the current choice.
                for ((size, label) in listOf(5 to "5路", 9 to "9路✓", 13 to "13路", 19 to "19路")) {
                    FilterChip(
                        selected = setup.boardSize == size,
                        onClick = { onChange(setup.copy(boardSize = size)) },
                        label = { Text(label) },
                    )
                }
            }

            Text(text = "我执", color = SecondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip replaces only humanColor via copy, leaving the rest of the setup
                // unchanged.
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

            Text(text = "吃子目标（先吃到就赢）", color = SecondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The capture targets 1..9 are split over two rows: take(5) gives 1 to 5 here and the
            // next row gives 6 to 9, so together they cover every value once without one overly
            // wide row.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..9).take(5).forEach { t ->
                    FilterChip(
                        selected = setup.captureTarget == t,
                        onClick = { onChange(setup.copy(captureTarget = t)) },
                        label = { Text("$t") },
                    )
                }
            }
            // This range must start where the previous row's take(5) ends; changing either side
            // alone would drop or repeat a target.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (6..9).forEach { t ->
                    FilterChip(
                        selected = setup.captureTarget == t,
                        onClick = { onChange(setup.copy(captureTarget = t)) },
                        label = { Text("$t") },
                    )
                }
            }

            Text(text = "对手棋力", color = SecondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per enum entry in declaration order, so a new AiLevel appears here
                // automatically, labelled by its title.
                for (lv in AiLevel.entries) {
                    FilterChip(
                        selected = setup.level == lv,
                        onClick = { onChange(setup.copy(level = lv)) },
                        label = { Text(lv.title) },
                    )
                }
            }

            Text(text = "今天想怎么下？", color = SecondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same pattern for OpponentIntent; the note below describes how these choices
                // shift difficulty.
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
                color = SecondaryText,
                fontSize = 11.sp,
            )
            Text(
                text = "选『棋灵小伙伴』可完全离线对战；选 KataGo 段位需要在本机运行网关服务。",
                color = SecondaryText,
                fontSize = 11.sp,
            )

            // Starting passes no arguments; the caller is expected to read the setup it last
            // received through onChange.
            PrimaryButton(text = "开始对局！", onClick = onStart)
            Spacer(Modifier.height(20.dp))
        }
    }
}
