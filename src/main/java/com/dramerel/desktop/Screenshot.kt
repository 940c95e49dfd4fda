/*
 * The wait suspends rather than blocks, and the window bounds are read only at capture time. The
 * path therefore ends up with either a PNG or a sibling .err text file saying why not.
 */
package com.dramerel.desktop

import androidx.compose.ui.awt.ComposeWindow
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

/**
 * 截屏模式：等窗口把页面渲染出来，用 AWT Robot 抓窗口区域写成 PNG。
 *
 * 无论截屏成功与否，最后都以 exit(0) 退出进程。
 */
internal suspend fun captureScreenshot(win: ComposeWindow, shotPath: String, debugMarker: String?) {
    // 等 5 秒让首屏渲染完成。
    delay(5_000)
    mark(debugMarker, "shot:capturing bounds=${win.bounds}")
    try {
        // Robot copies screen pixels inside the window bounds, so anything overlapping the window
        // is captured too.
        val img: BufferedImage = java.awt.Robot().createScreenCapture(win.bounds)
        ImageIO.write(img, "png", java.io.File(shotPath))
        mark(debugMarker, "shot:written=${java.io.File(shotPath).exists()}")
        // Success is judged by the file existing afterwards, not by the write call's return value.
        if (!java.io.File(shotPath).exists()) {
            java.io.File("$shotPath.err").writeText("ImageIO.write returned false")
        }
    } catch (t: Throwable) {
        mark(debugMarker, "shot:failed=${t.javaClass.name}")
        // 把失败原因写到 .err 文件，写失败也忽略。
        runCatching { java.io.File("$shotPath.err").writeText("${t.javaClass.name}: ${t.message}\n${t.stackTraceToString()}") }
    }
    mark(debugMarker, "shot:exit")
    // exitProcess never returns, so a caller awaiting this function never resumes.
    exitProcess(0)
}
