package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.flowguard.PendingNotice

// 通知卡片
@Composable
private fun NoticeCard(notice: PendingNotice) {
    // Modifier order matters: the first padding insets the tinted background from the screen
    // edges, and the last padding spaces the text inside it, so swapping them moves the tint.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(boardGreen.copy(alpha = 0.12f), RoundedCornerShape(14.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
    ) {
        Text("🍃", fontSize = 20.sp)
        // Title and message stack top-aligned beside the icon, so a wrapping message grows the
        // card downward.
        Column {
            Text(notice.title, color = inkText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(notice.message, color = secondaryText, fontSize = 11.sp)
        }
    }
}

// 再来一局按钮
@Composable
private fun PlayAgain(onClick: () -> Unit) {
    // Outlined style makes this the lighter choice next to the filled review button.
    OutlinedButton(onClick = onClick,
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(48.dp),
    ) { Text("再来一局", color = boardGreen, fontWeight = FontWeight.Bold) }
}

// 复盘按钮
@Composable
private fun ReviewButton(onClick: () -> Unit) {
    // Same padding, full width and 48dp height as PlayAgain, so the two buttons line up when
    // stacked; only this one is filled in orange.
    Button(onClick = onClick,
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
    ) { Text("复盘", color = Color.White, fontWeight = FontWeight.Bold) }
}
