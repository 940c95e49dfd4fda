package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.rankchallenge.RankStore

// Draws the rank tier, the progress toward the next tier and the win/loss record.
@Composable
private fun RankBar(rank: RankStore, points: Int, wins: Int, losses: Int) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(white80, RoundedCornerShape(12.dp)).padding(10.dp)
    ) {
        Row {
            Text("🏆 ${rank.tier.name}", color = accentOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer pushes the next-tier text to the right edge of the row.
            Spacer(Modifier.weight(1f))
            val next = rank.nextTier
            Text(
                if (next != null) "距 ${next.name} 还差 ${next.minPoints - points} 分" else "已到顶！三段大师 🎉",
                color = secondaryText, fontSize = 11.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val p = rank.progressToNext.toFloat()
            // The grey box is the full-width track, and the orange child draws the filled part
            // over it.
            Box(Modifier.weight(1f).height(6.dp).background(Color(0xFFEDE4D6), RoundedCornerShape(3.dp))) {
                // Clamps the fill fraction to 0..1, so an out-of-range progressToNext still draws
                // an empty or full bar rather than one sized outside the track.
                Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(6.dp).background(accentOrange, RoundedCornerShape(3.dp)))
            }
            Text("$points 分 · ${wins}胜 ${losses}负", color = secondaryText, fontSize = 10.sp)
        }
    }
}
