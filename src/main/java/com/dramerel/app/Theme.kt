/*
 * Defines the app's fixed light palette, a full-width orange button and a Material 3 theme wrapper
 * that maps the palette onto color roles. Content wrapped in HaoHaoTheme reads these colors
 * through MaterialTheme, while PrimaryButton uses accentOrange directly and so keeps that color
 * even outside the theme.
 */
package com.dramerel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors are ARGB hex with alpha as the first byte, so these first five are fully opaque.
 */
val warmBackground = Color(0xFFF5F5E6)
val inkText = Color(0xFF38290F)
val accentOrange = Color(0xFFFF8C26)
val boardGreen = Color(0xFF2A7352)
val secondaryText = Color(0xFF8A7A68)
/**
 * The alpha bytes give the named opacities of white, e.g. 0xBF = 191 and 191/255 ≈ 0.75.
 */
val white75 = Color(0xBFFFFFFF)
val white80 = Color(0xCCFFFFFF)
val white92 = Color(0xEBFFFFFF)

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The caller's modifier is extended rather than replaced, so its own settings apply together
    // with the fixed full width and 52dp height.
    Button(onClick = onClick, modifier = modifier.fillMaxWidth().height(52.dp), enabled = enabled, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = accentOrange)) {
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun HaoHaoTheme(content: @Composable () -> Unit) {
    // Any role not set here, such as error or tertiary, keeps the lightColorScheme default.
    val scheme = lightColorScheme(
        primary = accentOrange,
        onPrimary = Color.White,
        secondary = boardGreen,
        background = warmBackground,
        onBackground = inkText,
        surface = Color.White,
        onSurface = inkText
    )
    // Typography and Shapes are left at their defaults, so only colors differ from stock Material
    // 3.
    MaterialTheme(colorScheme = scheme, typography = Typography(), shapes = Shapes(), content = content)
}
