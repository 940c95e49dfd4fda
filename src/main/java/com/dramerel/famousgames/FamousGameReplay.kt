/*
 * Replays a FamousGame once, at construction, so later lookups are plain list reads. Setup stones
 * are forced onto the board, then each move sets the turn and plays, appending a cloned board and
 * the played point per step so snapshots and lastMoves stay the same length. All three lookups
 * share one step number, where step k shows the result of game.moves[k-1].
 */
package com.dramerel.famousgames

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.forcePlace
import com.dramerel.boardkernel.setTurn
import kotlin.math.max
import kotlin.math.min

/**
 * Replays the whole game up front, keeping one board snapshot per move (index 0 is the setup).
 * Moves with an unknown coord or an illegal play are skipped and their indices recorded.
 */
class FamousGameReplay(val game: FamousGame) {

    /**
     * Holds zero-based indices into game.moves, so a failed move i has its snapshot at step i+1.
     */
    val failedMoves: MutableList<Int> = mutableListOf()
    val snapshots: List<GoBoard>
    val lastMoves: List<GoPoint?>

    init {
        val n = game.boardSize
        val board = GoBoard(n)
        game.setupBlack.forEach { coord ->
            GoBoard.point(coord, n)?.let { board.forcePlace(it, GoPlayer.BLACK) }
        }
        game.setupWhite.forEach { coord ->
            GoBoard.point(coord, n)?.let { board.forcePlace(it, GoPlayer.WHITE) }
        }

        val snaps = mutableListOf(board.clone())
        val lasts = mutableListOf<GoPoint?>(null)

        game.moves.forEachIndexed { i, mv ->
            val p = if (mv.player == "W") GoPlayer.WHITE else GoPlayer.BLACK
            board.setTurn(p)
            val u = mv.coord.uppercase()
            when {
                u == "PASS" -> { runCatching { board.play(GoMove.Pass, p) }
                    lasts.add(null) }
                else -> {
                    val pt = GoBoard.point(mv.coord, n)
                    if (pt == null) { failedMoves.add(i); lasts.add(null) }
                    else runCatching {
                        board.play(GoMove.Play(pt), p); lasts.add(pt)
                    }.getOrElse { failedMoves.add(i); lasts.add(null) }
                }
            }
            // Added even when the move failed, so a skipped move repeats the previous position.
            snaps.add(board.clone())
        }
        snapshots = snaps; lastMoves = lasts
    }

    val count: Int
        get() = snapshots.size

    fun board(at: Int): GoBoard {
        // Clamps out-of-range steps: -3 gives the setup, and 500 in a 100-move game gives the
        // final board at index 100.
        val idx = min(max(0, at), snapshots.size - 1)
        return snapshots[idx]
    }

    fun lastMove(at: Int): GoPoint? =
        if (at < 1 || at >= lastMoves.size) null else lastMoves[at]

    fun commentary(at: Int): String? =
        if (at < 1 || at > game.moves.size) null else game.moves[at - 1].comment
}
