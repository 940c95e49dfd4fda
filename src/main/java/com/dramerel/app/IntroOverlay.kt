/*
 * Shows a full-screen onboarding intro with a two-stone illustration, a title, a card of three
 * explained steps, and buttons to start the first game or skip. The intro text comes from
 * FirstGamePlan.introLines. All of it is narrated aloud once when the overlay enters composition,
 * but only the first three lines are shown, one per step. The overlay holds no state and never
 * dismisses itself; it only reports taps through onStart and onSkip, so the caller decides what
 * appears next.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.onboarding.FirstGamePlan

/** onboarding 开场：棋子插画 + 三步介绍 + 一键开始第一盘。 */
@Composable
fun IntroOverlay(onStart: () -> Unit, onSkip: () -> Unit, modifier: Modifier = Modifier) {
    // introLines must hold at least three entries, because the card reads indices 0 to 2 directly
    // and would throw otherwise. Any further lines are spoken but not displayed.
    val lines = FirstGamePlan.introLines
    // 进入时一次性朗读全部介绍
    LaunchedEffect(Unit) { AppServices.narrator.speak(lines.joinToString("")) }

    Box(
        modifier.fillMaxSize().background(warmBackground).padding(horizontal = 28.dp, vertical = 40.dp),
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 两枚棋子的插画
            Row(
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first stone is a plain 76dp dark disc. Because the row's spacing is zero,
                // the two stones touch side by side.
                Box(Modifier.size(76.dp).background(inkText, CircleShape))
                // The dark circle padded by 6dp, with a white fill drawn inside the padding,
                // leaves a 6dp dark ring around a 64dp white disc, so the two stones look
                // different.
                Box(
                    Modifier.size(76.dp).background(inkText, CircleShape).padding(6.dp)
                        .background(white92, CircleShape),
                )
            }
            Spacer(Modifier.height(24.dp))
            Text("昊昊大师", color = inkText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("第一盘围棋，从这里开始", color = secondaryText, fontSize = 14.sp)

            Spacer(Modifier.height(28.dp))
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = white80),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each step pairs a fixed emoji and title with the intro line at the same
                    // position, so reordering introLines changes which text sits under which
                    // title.
                    IntroStep("🏯", "认识棋盘", lines[0])
                    IntroStep("⚫", "吃子就赢", lines[1])
                    IntroStep("🧸", "棋灵帮忙", lines[2])
                }
            }

            Spacer(Modifier.height(32.dp))
            // Only reports the tap; hiding this overlay and starting the game are left to the
            // caller.
            PrimaryButton("开始第一盘棋！", onClick = onStart)
            Spacer(Modifier.height(8.dp))
            // Skipping uses its own callback, so the caller can handle it differently from
            // starting.
            TextButton(onClick = onSkip) {
                Text("跳过介绍", color = secondaryText, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Lays out one step as a bold line of emoji and title, separated by two spaces, with the smaller
 * explanatory text 2dp below it in the secondary colour.
 */
@Composable
private fun IntroStep(emoji: String, title: String, text: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("$emoji  $title", color = inkText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(text, modifier = Modifier.padding(top = 2.dp), color = secondaryText, fontSize = 13.sp,
            textAlign = TextAlign.Start)
    }
}
