package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

// ScoreChip draws a rounded score card with a title, a capture count and an optional target;
// Banner draws a tinted pill-shaped label around a line of text.

@Composable
private fun ScoreChip(
    title: String, captures: Int, target: Int, tint: Color, modifier: Modifier = Modifier
) {
    // Padding applies after the background, so the rounded fill covers the padded area.
    Column(
        modifier = modifier
            .background(White80, RoundedCornerShape(12.dp))
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // maxLines = 1 keeps a long title from wrapping and changing the card's height.
        Text(title, color = SecondaryText, fontSize = 11.sp, maxLines = 1)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(captures.toString(), color = tint, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A target of zero or less hides the " / target" suffix, so only the capture count
            // shows; a target of 5 with 3 captures reads "3 / 5".
            if (target > 0) {
                Text(" / $target", color = SecondaryText, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun Banner(text: String, color: Color) {
    // The fill reuses the text color at 15% alpha so the pill tints to match, and
    // RoundedCornerShape(50) rounds each corner by half the height, giving fully round ends.
    Text(
        text = text,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        color = color,
        fontWeight = FontWeight.Bold
    )
}
