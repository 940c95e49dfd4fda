/*
 * Builds the "Me" screen as a scrolling column of rounded cards: sound switches, learning stats,
 * medals and an about card. Stars, streak and today's best flow depth are flows from AppServices,
 * collected as Compose state, so the screen redraws when any of them changes. Each switch keeps a
 * remembered local copy and writes through to AppServices on every change. A local flag swaps the
 * whole screen for InterestScreen until that screen's onBack clears the flag.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.flowguard.FlowDepthTracker

/** 桌面版版本号 */
const val DesktopVersionName = "1.0.0"
/**
 * The version name and code are shown together in the about card, e.g. "1.0.0（1）".
 */
const val DesktopVersionCode = 1

/** 【我的】页：声音开关、学习统计、成就勋章、关于/检查更新。 */
@Composable
fun MeView(
    modifier: Modifier = Modifier,
    onCheckUpdate: () -> Unit = {},
) {
    val progress = AppServices.progress
    val stars by progress.stars.collectAsState()
    val streakDays by progress.streakDays.collectAsState()
    val todayBest by AppServices.flowDepth.todayBestSeconds.collectAsState()
    // Sums every value in the stars map; an empty map gives 0, which leaves all four medals
    // locked.
    val totalStars = stars.values.sum()

    // These are seeded once from AppServices, and remember keeps the local copy, so a value
    // changed in AppServices by other code is not picked up here while this screen stays composed.
    var voiceOn by remember { mutableStateOf(AppServices.voiceEnabled) }
    var bgmOn by remember { mutableStateOf(AppServices.bgmEnabled) }
    // 兴趣成长看板整页替换「我的」页，返回时回到这里。
    var showInterest by remember { mutableStateOf(false) }
    // All remember calls run before this early return, so they run in the same order whether or
    // not the board is shown, and their state survives the trip to the board and back.
    if (showInterest) {
        InterestScreen(onBack = { showInterest = false }, modifier = modifier)
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("我的", color = inkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // === 声音 ===
        Section(
            "声音",
            footer = "小朋友不识字也能玩：打开语音讲解，题目、讲解和对局消息都会念出来。",
        ) {
            ToggleRow("🔊 语音讲解（念题目和讲解）", voiceOn) {
                // Both writes are needed: the local value drives the Switch's checked state, and
                // the AppServices value is what the next composition of this screen seeds from.
                voiceOn = it
                AppServices.voiceEnabled = it
            }
            ToggleRow("🎵 背景音乐", bgmOn) {
                bgmOn = it
                AppServices.bgmEnabled = it
            }
        }

        // === 学习成果 ===
        Section(
            "学习成果",
            footer = "心流深度：一次没被打断的连续下棋最长时间——数字越大，说明孩子越下进去了。",
        ) {
            InfoRow("累计星星", "$totalStars ⭐")
            InfoRow("连续学习", "$streakDays 天 🔥")
            // todayBest is a count of seconds, turned into display text by
            // FlowDepthTracker.readable.
            InfoRow("今日心流深度", FlowDepthTracker.readable(todayBest))
            // The click is on the whole row, so tapping either the label or the arrow text opens
            // the board.
            Row(Modifier.fillMaxWidth().clickable { showInterest = true }) {
                Text("📈 兴趣成长看板", modifier = Modifier.weight(1f), color = inkText, fontSize = 14.sp)
                Text("查看 ›", color = accentOrange, fontSize = 14.sp)
            }
        }

        // === 成就勋章 ===
        Section("成就勋章", footer = null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The thresholds all test the same star total, so medals unlock in order: 12 stars
                // unlocks the first three, and 21 or more unlocks all four.
                Medal("🦁", "初识棋盘", totalStars >= 1)
                Medal("🌀", "吃子新手", totalStars >= 5)
                Medal("🦊", "吃子高手", totalStars >= 12)
                Medal("🐉", "小棋圣", totalStars >= 21)
            }
        }

        // === 关于 ===
        Section(
            "关于",
            footer = "著作权人：星河示例工作室",
        ) {
            InfoRow("版本", "$DesktopVersionName（$DesktopVersionCode）")
            InfoRow("AI 引擎", "KataGo 1.18 + analysis 复盘")
            TextButton(onClick = onCheckUpdate) { Text("检查更新") }
        }
    }
}

/**
 * Draws a card with a bold title, the content spaced 8dp apart, and an optional footer; a null
 * footer leaves out the footer text entirely.
 */
@Composable
private fun Section(
    title: String,
    footer: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(white80, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = inkText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
        if (footer != null) Text(footer, color = secondaryText, fontSize = 11.sp)
    }
}

/**
 * Holds no state of its own, so the caller must feed the new value back into checked in onChange,
 * or the switch will not change.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = inkText, fontSize = 14.sp)
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = accentOrange),
        )
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label's weight takes the spare width, which pushes the value text to the right edge of
    // the row.
    Row {
        Text(label, modifier = Modifier.weight(1f), color = inkText, fontSize = 14.sp)
        Text(value, color = secondaryText, fontSize = 14.sp)
    }
}

/**
 * A locked medal shows a lock emoji in place of its own and greys its title, but the title is
 * still shown.
 */
@Composable
private fun Medal(emoji: String, title: String, earned: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (earned) emoji else "🔒", fontSize = 32.sp)
        Text(
            title,
            color = if (earned) inkText else secondaryText,
            fontSize = 10.sp,
        )
    }
}
