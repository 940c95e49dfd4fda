package com.dramerel.puzzles

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.forcePlace
import com.dramerel.boardkernel.setTurn

/** Builds a board with a puzzle's stones on it (player to move), and resolves its answers. */
object PuzzleBoard {
    fun setup(puzzle: Puzzle): GoBoard {
        val board = GoBoard(puzzle.boardSize)
        // Coordinates that fail to parse for this board size are skipped silently, not reported.
        puzzle.black.forEach { coord -> point(coord, puzzle.boardSize)?.let { board.forcePlace(it, GoPlayer.BLACK) } }
        puzzle.white.forEach { coord -> point(coord, puzzle.boardSize)?.let { board.forcePlace(it, GoPlayer.WHITE) } }
        // Set after all stones are placed, so the puzzle's mover is to play whatever the
        // placements left.
        board.setTurn(puzzle.mover)
        return board
    }

    /** Wrapper over the kernel's [GoBoard.point] coordinate parser. */
    fun point(s: String, boardSize: Int): GoPoint? = GoBoard.point(s, boardSize)

    /** The intersections where a correct move lands; unparsable answers are skipped. */
    fun answers(puzzle: Puzzle): List<GoPoint> =
        puzzle.answers.mapNotNull { point(it, puzzle.boardSize) }
}
