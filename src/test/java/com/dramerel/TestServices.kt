package com.dramerel

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dramerel.app.AppServices
import com.dramerel.boardkernel.GoBoard
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files

/** Starts AppServices once per test JVM, on preferences in a fresh temporary folder. */
fun initServices() {
    // Only set when nothing was given, so every test in one JVM shares one folder and a value
    // passed in from outside is kept.
    if (System.getProperty("java.util.prefs.userRoot") == null) {
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("dramerel-prefs").toString())
    }
    AppServices.init()
}

/** A loopback HTTP server answering every request on [path] with [status] and [body]; returns it started. */
fun localServer(path: String, status: Int, body: ByteArray, seen: MutableList<String> = mutableListOf()): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(path) { ex ->
            seen += ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Length 0 means a chunked reply, so an empty body is still sent and ends cleanly when
            // the stream closes.
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

val HttpServer.url: String get() = "http://127.0.0.1:${address.port}"

/**
 * Taps the intersection [gtp] of a BoardView laid out [width] wide with 16dp side padding, directly
 * (10dp spacing) under the text [above].
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tapBoard(above: String, width: Dp, boardSize: Int, vararg gtp: String) {
    val top = onNodeWithText(above).getBoundsInRoot().bottom + 10.dp
    // The board leaves one cell of margin inside the padding: at 360dp on 5x5, (360 - 32) / 6 ≈
    // 54.7dp, so x = 0 is tapped 70.7dp from the left.
    val cell = (width - 32.dp) / (boardSize + 1)
    for (g in gtp) {
        // A GTP name that is off the board fails the test here.
        val p = GoBoard.point(g, boardSize)!!
        onRoot().performTouchInput { click(Offset((16.dp + cell * (p.x + 1)).toPx(), (top + cell * (p.y + 1)).toPx())) }
    }
}
