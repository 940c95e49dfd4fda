/*
 * Renders a scrollable dashboard of a child's play activity: streak, game totals, win rate, weekly
 * counts, a seven-day bar chart and the most replayed lessons. InterestScreen reads the stars flow
 * as Compose state and takes one snapshot from AppServices.interest, then hands plain strings and
 * numbers to the private StatCard, Section, InfoRow and TrendBars helpers. The snapshot is
 * remembered without keys, so it is fixed for as long as the screen stays in composition. The star
 * total, by contrast, follows every emission of the stars flow.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.interestdashboard.InterestSnapshot
import kotlin.math.roundToInt

@Composable
fun InterestScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each emission of the stars map recomposes the screen, so totalStars below is recomputed
    // then; an empty map sums to 0.
    val progress = AppServices.progress
    val stars by progress.stars.collectAsState()
    // There are no remember keys, so the snapshot is read once on entering composition and not
    // refreshed by recomposition.
    val snapshot = remember { AppServices.interest.snapshot() }
    val totalStars = stars.values.sum()
    // Resolves a lesson id to its title, falling back to the id itself.
    val lessonTitle = remember {
        { id: String ->
            AppServices.curriculumLevels.asSequence()
                .flatMap { it.lessons.asSequence() }
                .firstOrNull { it.id == id }?.title ?: id
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回", color = accentOrange) }
            Text(
                text = "兴趣成长",
                modifier = Modifier.padding(start = 8.dp),
                color = inkText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = "孩子不是在完成任务，而是在做自己喜欢的事。这里记录每一个「想再来一次」的瞬间。",
            color = secondaryText,
            fontSize = 12.sp,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatCard("🔥", "${snapshot.activeStreak}", "连续活跃天数", modifier = Modifier.weight(1f))
            StatCard("🎮", "${snapshot.totalGames}", "累计对局", modifier = Modifier.weight(1f))
            // winRate is scaled by 100 and rounded to the nearest integer, e.g. 0.666 becomes 66.6
            // and is shown as 67%.
            StatCard("🏆", "${(snapshot.winRate * 100).roundToInt()}%", "对局胜率", modifier = Modifier.weight(1f))
        }

        Section(title = "本周节奏", footer = "近 7 天孩子在棋上的投入") {
            InfoRow(label = "本周对局", value = "${snapshot.weekGames} 盘")
            InfoRow(label = "本周闯关", value = "${snapshot.weekLessons} 关")
            InfoRow(label = "累计星星", value = "$totalStars ⭐")
        }

        Section(title = "近 7 天对局", footer = "每一天下的盘数——哪天「下进去了」，一眼可见") {
            TrendBars(snapshot)
        }

        // The footer switches on replayCount: any replayed lesson shows the encouragement text,
        // zero shows the hint on how to get listed.
        Section(
            title = "重玩关卡",
            footer = if (snapshot.replayCount > 0)
                "孩子愿意反复玩的课，就是兴趣最强的信号"
            else
                "把同一课再玩一遍，就会出现在这里",
        ) {
            InfoRow(label = "重玩关卡", value = "${snapshot.replayCount} 个")
            if (snapshot.replayLeaders.isNotEmpty()) {
                // Only the first five leaders are shown, in the order the snapshot supplies; each
                // entry is destructured into a lesson id and its play count.
                snapshot.replayLeaders.take(5).forEach { (id, count) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // When no curriculum lesson matches the id, lessonTitle returns the id
                        // itself, so a row is still shown.
                        Text(
                            text = lessonTitle(id),
                            modifier = Modifier.weight(1f),
                            color = inkText,
                            fontSize = 14.sp,
                        )
                        Text(
                            text = "玩了 $count 遍",
                            color = accentOrange,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        Text(
            text = "兴趣不是天生的，是被一次次「还想再玩」养大的。",
            color = secondaryText,
            fontSize = 11.sp,
        )
    }
}

/**
 * The caller passes Modifier.weight(1f), so the three cards split the row's width equally.
 */
@Composable
private fun StatCard(
    emoji: String,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(white80, RoundedCornerShape(14.dp))
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(emoji, fontSize = 22.sp)
        Text(value, color = inkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = secondaryText, fontSize = 11.sp)
    }
}

/**
 * Groups a bold title, caller-supplied rows and an optional footer on a rounded card. The rows sit
 * in an inner column with 8dp spacing, tighter than the card's own 10dp. A null footer draws
 * nothing below the content.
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

@Composable
private fun InfoRow(label: String, value: String) {
    // The label takes all remaining width through weight, which pushes the value to the right
    // edge.
    Row(verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(1f), color = inkText, fontSize = 14.sp)
        Text(value, color = secondaryText, fontSize = 14.sp)
    }
}

@Composable
private fun TrendBars(snapshot: InterestSnapshot) {
    // max is the largest daily game count and scales every bar; it falls back to 0 when the trend
    // list is empty.
    val max = snapshot.dailyTrend.maxOfOrNull { it.games } ?: 0
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        snapshot.dailyTrend.forEach { day ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Drops the first five characters, so a yyyy-MM-dd date shows as MM-dd; the string
                // must have at least five characters.
                Text(
                    text = day.date.substring(5),
                    modifier = Modifier.width(42.dp),
                    color = secondaryText,
                    fontSize = 11.sp,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(14.dp)
                        .background(white75, RoundedCornerShape(7.dp)),
                ) {
                    // A day with no games draws only the grey track, with no filled bar.
                    if (day.games > 0) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(if (max > 0) (day.games.toFloat() / max * 100).dp.coerceAtLeast(12.dp) else 0.dp)
                                .padding(0.dp)
                                .background(accentOrange, RoundedCornerShape(7.dp)),
                        )
                    }
                }
                // A fixed 28dp width, including the 6dp start padding, keeps every count aligned
                // so the tracks in all rows have the same length.
                Text(
                    text = "${day.games}",
                    modifier = Modifier.width(28.dp).padding(start = 6.dp),
                    color = inkText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
