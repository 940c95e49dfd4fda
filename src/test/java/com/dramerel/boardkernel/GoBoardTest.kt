package com.dramerel.boardkernel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class GoBoardTest {
    /**
     * Every test here uses a 5x5 board.
     */
    private fun pt(gtp: String) = GoBoard.point(gtp, 5)!!

    private fun board(black: List<String>, white: List<String>) = GoBoard(5).apply {
        black.forEach { forcePlace(pt(it), GoPlayer.BLACK) }
        white.forEach { forcePlace(pt(it), GoPlayer.WHITE) }
    }

    @Test
    fun `every empty point of a fresh board is legal`() {
        // On 9x9, all 81 points.
        assertEquals(81, GoBoard(9).legalMoves(GoPlayer.BLACK).size)
    }

    @Test
    fun `a move without liberties that captures nothing is suicide`() {
        // White A2 and B1 take A1's only liberties.
        val b = board(emptyList(), listOf("A2", "B1"))
        assertFailsWith<GoRuleError.Suicide> { b.play(GoMove.Play(pt("A1")), GoPlayer.BLACK) }
        assertEquals(0, b.stone(pt("A1")))
        // 25 points, less the 2 white stones and the suicide point A1, leaves 22; the refused move
        // leaves the board untouched.
        assertEquals(24 - 2, b.legalMoves(GoPlayer.BLACK).size)
    }

    @Test
    fun `a single-stone capture opens a ko that a pass lifts`() {
        // Black C2 takes the lone white B2, and retaking at once is ko; once both sides pass, the
        // retake is allowed.
        val b = board(listOf("B3", "A2", "B1"), listOf("C3", "B2", "D2", "C1"))
        assertEquals(listOf(pt("B2")), b.play(GoMove.Play(pt("C2")), GoPlayer.BLACK).capturedStones)
        assertEquals(1, b.capturedByBlack)
        assertFailsWith<GoRuleError.Ko> { b.play(GoMove.Play(pt("B2")), GoPlayer.WHITE) }
        b.play(GoMove.Pass, GoPlayer.WHITE)
        b.play(GoMove.Pass, GoPlayer.BLACK)
        assertEquals(listOf(pt("C2")), b.play(GoMove.Play(pt("B2")), GoPlayer.WHITE).capturedStones)
    }
}
