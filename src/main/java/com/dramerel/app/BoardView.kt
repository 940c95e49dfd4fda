/*
 * Draws a square Go board on a Canvas and turns taps back into grid intersections. The tap handler
 * and the draw lambda compute the same geometry separately: each cell is the shorter side divided
 * by board.size + 1, and the grid is centred and inset by one cell. If that formula changes in one
 * place but not the other, taps select the wrong point. Layers are painted in order: background,
 * grid, star points, stones, capture flashes, found markers and the pulsing hint. An infinite
 * transition drives the hint's alpha.
 */
package com.dramerel.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import kotlin.math.min
import kotlin.math.roundToInt

// 绘制棋盘 + 星位 + 棋子 + 高亮 + 命中圆点 + 提示虚影 + 提子闪烁
@Composable
fun BoardView(
    board: GoBoard,
    lastMove: GoPoint?,
    modifier: Modifier = Modifier,
    foundPoints: Set<GoPoint> = emptySet(),
    targetHint: GoPoint? = null,
    flashCaptures: List<GoPoint> = emptyList(),
    onTap: (GoPoint) -> Unit,
) {
    // The alpha swings from 0.35 to 0.95 and back, taking 800 ms each way; only the target hint's
    // ring reads it.
    val infinite = rememberInfiniteTransition(label = "pulse")
    val pulseAlpha = infinite.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "pulseAlpha",
    )

    // aspectRatio keeps the box square, but the centring offsets below still place the grid
    // correctly if the width and height differ.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .shadow(6.dp, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // 把点击位置换算到最近的交叉点
        val tapInput: suspend PointerInputScope.() -> Unit = remember(board, onTap) {
            {
                // On a 9x9 board drawn at 500 px, cell = 50 and origin = 50, so a tap at x = 178
                // gives (178-50)/50 = 2.56, which rounds to column 3. Taps that round to an index
                // outside 0 until size are ignored.
                detectTapGestures { offset ->
                    val boardSizePx = min(size.width, size.height).toFloat()
                    val cell = boardSizePx / (board.size + 1)
                    val originX = (size.width - boardSizePx) / 2f + cell
                    val originY = (size.height - boardSizePx) / 2f + cell
                    val gx = ((offset.x - originX) / cell).roundToInt()
                    val gy = ((offset.y - originY) / cell).roundToInt()
                    if (gx in 0 until board.size && gy in 0 until board.size) {
                        onTap(GoPoint(gx, gy))
                    }
                }
            }
        }
        // The pointerInput keys restart the gesture coroutine whenever the board or its size
        // changes.
        val canvasModifier = Modifier
            .fillMaxSize()
            .pointerInput(board.size, board, block = tapInput)
        // pulseAlpha is read through .value inside this lambda, during drawing, so each animation
        // frame invalidates only the drawing and not the composition.
        val draw: DrawScope.() -> Unit = remember(board, lastMove, flashCaptures, foundPoints, targetHint, pulseAlpha) {
            {
                val boardSizePx = min(size.width, size.height)
                val cell = boardSizePx / (board.size + 1)
                val originX = (size.width - boardSizePx) / 2f + cell
                val originY = (size.height - boardSizePx) / 2f + cell
                // A radius of 0.46 of a cell leaves a small gap between stones on neighbouring
                // points.
                val radius = cell * 0.46f

                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0xFFEDD49E), Color(0xFFE0C285)),
                        start = Offset(0f, 0f),
                        end = Offset(size.width, size.height),
                    ),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                )

                val lineColor = Color(146, 104, 41, 204)
                // Each line spans (size-1) cells, from the first intersection to the last, so the
                // one-cell margin around the edge stays empty.
                for (i in 0 until board.size) {
                    val p = i * cell
                    drawLine(lineColor, Offset(originX, originY + p), Offset(originX + (board.size - 1) * cell, originY + p), 1.dp.toPx())
                    drawLine(lineColor, Offset(originX + p, originY), Offset(originX + p, originY + (board.size - 1) * cell), 1.dp.toPx())
                }

                val starColor = Color(89, 64, 26)
                for (sp in starPoints(board.size)) {
                    drawCircle(starColor, 2.5f.dp.toPx(), centerOf(originX, cell, originY, sp))
                }

                for (y in 0 until board.size) {
                    for (x in 0 until board.size) {
                        val p = GoPoint(x, y)
                        // A null from stone() is treated as empty; any other nonzero value that is
                        // not BLACK.raw is drawn as a white stone.
                        val stone = board.stone(p) ?: 0
                        if (stone == 0) continue
                        val c = centerOf(originX, cell, originY, p)
                        val black = stone == GoPlayer.BLACK.raw
                        // A translucent shadow is drawn first, offset down and to the right, so
                        // that the stone body covers most of it.
                        drawCircle(Color(0x40000000), radius, Offset(c.x + 1.5f.dp.toPx(), c.y + 2.dp.toPx()))
                        // The gradient runs from the stone's top-left corner to its centre and
                        // gives the highlight.
                        drawCircle(
                            brush = Brush.linearGradient(
                                stoneBodyColors(black),
                                start = Offset(c.x - radius, c.y - radius),
                                end = c,
                            ),
                            radius = radius,
                            center = c,
                        )
                        // The last-move ring takes the colour opposite to the stone, and it only
                        // appears if that point holds a stone.
                        if (lastMove == p) {
                            val dotColor = if (black) Color.White else Color.Black
                            drawCircle(dotColor, 4.dp.toPx(), c, style = Stroke(2.dp.toPx()))
                        }
                    }
                }

                // Capture rings are drawn after the stones, so they sit on top of anything at
                // those points.
                for (cp in flashCaptures) {
                    drawCircle(Color(0xCCFF5252), radius, centerOf(originX, cell, originY, cp), style = Stroke(3.dp.toPx()))
                }

                // Found points get an orange ring and a faint fill, each 0.35 of a cell in radius.
                for (f in foundPoints) {
                    val c = centerOf(originX, cell, originY, f)
                    drawCircle(accentOrange, cell * 0.35f, c, style = Stroke(3.dp.toPx()))
                    drawCircle(Color(0x26FF8C26), cell * 0.35f, c)
                }

                // The hint has a fixed faint fill under a ring whose alpha follows the pulse.
                targetHint?.let { h ->
                    val c = centerOf(originX, cell, originY, h)
                    drawCircle(Color(0x40FF8C26), cell * 0.35f, c)
                    drawCircle(
                        Color(0xFFCC7A00).copy(alpha = pulseAlpha.value),
                        cell * 0.35f,
                        c,
                        style = Stroke(3.dp.toPx()),
                    )
                }
            }
        }
        Canvas(canvasModifier, onDraw = draw)
    }
}

/**
 * The first colour is the gradient start at the top-left, which is the lighter shade for both
 * players.
 */
fun stoneBodyColors(isBlack: Boolean): List<Color> {
    return if (isBlack) {
        listOf(Color(0xFF404040), Color(0xFF0D0D0D))
    } else {
        listOf(Color(0xFFFFFFFF), Color(0xFFD9D9D9))
    }
}

/**
 * Star points are hard-coded for sizes 9, 13 and 19, and any other size gets none.
 */
private fun starPoints(size: Int): List<GoPoint> = when (size) {
    9 -> listOf(GoPoint(4, 4), GoPoint(2, 2), GoPoint(6, 2), GoPoint(2, 6), GoPoint(6, 6))
    13 -> listOf(GoPoint(6, 6), GoPoint(3, 3), GoPoint(9, 3), GoPoint(3, 9), GoPoint(9, 9))
    19 -> listOf(GoPoint(9, 9), GoPoint(3, 3), GoPoint(9, 3), GoPoint(15, 3), GoPoint(3, 9), GoPoint(15, 9), GoPoint(3, 15), GoPoint(9, 15), GoPoint(15, 15))
    else -> emptyList()
}

/**
 * Turns a grid point into pixels, with x growing right and y growing down; the tap handler inverts
 * this mapping.
 */
private fun centerOf(originX: Float, cell: Float, originY: Float, p: GoPoint): Offset =
    Offset(originX + p.x * cell, originY + p.y * cell)
