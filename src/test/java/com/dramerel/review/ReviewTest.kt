/*
 * Checks the review screen and ReviewEngine against local analysis servers, and the rules that
 * turn a move's loss into a grade. The screen finds its server through a system property, which
 * the UI test points at a local server first and then at a refused port. Replacing the shown
 * document with a longer one starts a new analysis, whose failure message the test waits for.
 */
package com.dramerel.review

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.dramerel.app.ReviewScreen
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.localServer
import com.dramerel.sgf.SgfDocument
import com.dramerel.url
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ReviewTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the review lists every move with its grade, and a failure says so`() = runComposeUiTest {
        val seen = mutableListOf<String>()
        val server = localServer(
            "/analyze", 200,
            """{"turns":[{"turn":1,"color":"B","played":"E5","best":"E5","lossPoints":0.0},
               {"turn":2,"color":"W","played":"A1","best":"D4","lossPoints":9.5}]}""".toByteArray(), seen,
        )
        // GoPoint(4, 4) and GoPoint(0, 8) go out as E5 and A1 on the 9x9 board, as the request
        // body check shows.
        val doc = SgfDocument(9).withMove(GoPlayer.BLACK, GoMove.Play(GoPoint(4, 4))).withMove(GoPlayer.WHITE, GoMove.Play(GoPoint(0, 8)))
        try {
            System.setProperty("dramerel.analysisUrl", server.url)
            // shown is Compose state, so assigning a new document recomposes ReviewScreen with it.
            var shown by mutableStateOf(doc)
            var closed = false
            setContent { ReviewScreen(9, shown) { closed = true } }
            // The wait ends when turn 2, which lost 9.5 points, is shown with the blunder label.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("大失误", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("第 1 手 · 黑 E5").assertExists()
            // Turn 1 played the engine's own best move with no loss, so it is graded brilliant.
            onNodeWithText("🌟 妙手").assertExists()
            onNodeWithText("AI 推荐 D4").assertExists()
            assertTrue(seen.single().contains("\"moves\":[\"B E5\",\"W A1\"]"), seen.single())

            System.setProperty("dramerel.analysisUrl", "http://127.0.0.1:1")
            // The pass makes a different document, and its analysis now goes to the refused port
            // and fails.
            shown = doc.withMove(GoPlayer.BLACK, GoMove.Pass)
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("复盘服务暂时连不上", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("返回").performClick()
            assertTrue(closed)
        } finally {
            server.stop(0)
            System.clearProperty("dramerel.analysisUrl")
        }
    }

    @Test
    fun `ReviewEngine refuses a non-200 answer`() {
        val server = localServer("/analyze", 503, ByteArray(0))
        try {
            // A 503 status is raised as IllegalStateException.
            assertFailsWith<IllegalStateException> { ReviewEngine(server.url).analyze(9, 6.5, 10, listOf("B E5")) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `grades follow the point loss, brilliant only on the engine's own move`() {
        // The played move is "d4" in lower case, so a best of "D4" still counts as the engine's
        // own move.
        fun t(loss: Double?, best: String? = "D4", ps: Double? = null, bs: Double? = null) =
            ReviewTurn(1, "B", "d4", best, ps, bs, loss).grade
        assertEquals(ReviewGrade.BRILLIANT, t(0.0))
        // A loss of 0.0 on a move other than the engine's best is only GOOD.
        assertEquals(ReviewGrade.GOOD, t(0.0, best = "C3"))
        assertEquals(ReviewGrade.SMALL, t(1.0))
        assertEquals(ReviewGrade.MISTAKE, t(3.0))
        assertEquals(ReviewGrade.BLUNDER, t(8.0))
        // With no point loss, the grade comes from the other two values: a gap of 0.4 grades GOOD,
        // but a gap of 1.0 grades BLUNDER, unlike a point loss of 1.0.
        assertEquals(ReviewGrade.GOOD, t(null, ps = 4.6, bs = 5.0))
        assertEquals(ReviewGrade.BLUNDER, t(null, ps = 4.0, bs = 5.0))
    }
}
