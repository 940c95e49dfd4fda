/*
 * Picks a Go move for one color. It rebuilds the position by replaying a GTP move list, then tries
 * three rules in order: take the first legal point that captures, then the first point that leaves
 * every threatened own group with two or more liberties, and otherwise a random legal point that
 * is not self-atari. Each candidate is tried on a cloned board, so the board being scored is not
 * changed by the checks. The result is "pass" when no legal move exists.
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint

/**
 * 简单对弈 AI — 吃子 / 应对打吃，其余在不自我打吃的合法点中随机落子。
 */
class SimpleBot : AiEnginePort {

    override val displayName: String = "棋灵小伙伴"

    override suspend fun genMove(
        size: Int, komi: Double, handicap: Int,
        color: GoPlayer, visits: Int, moves: List<String>,
    ): String {
        // If replay rejects the move list, an empty board of the same size is used instead, so the
        // bot still answers.
        val board = replay(size, moves) ?: GoBoard(size)
        val pick = pickMove(board, color) ?: return "pass"
        // Converts the point to a GTP coordinate string and lowercases it.
        return GoBoard.gtpCoordinate(pick, size).lowercase()
    }

    fun pickMove(board: GoBoard, me: GoPlayer): GoPoint? {
        val legals = board.legalMoves(me)
        if (legals.isEmpty()) return null
        val you = me.opponent

        // 找能吃对方子的点
        legals.firstOrNull { tryCapture(board, it, me).isNotEmpty() }?.let { return it }

        // 找救自己被打吃棋子的点（救过来就算好）
        val myAtari = mutableSetOf<GoPoint>()
        // Scans every point and adds whole groups of my stones that are in atari. Using a set
        // means a group found through several of its stones is stored once.
        for (y in 0 until board.size) for (x in 0 until board.size) {
            val p = GoPoint(x, y)
            if (board.stone(p) == me.raw && board.isInAtari(p)) myAtari.addAll(board.group(p))
        }
        if (myAtari.isNotEmpty()) {
            // A rescue counts only if all the threatened stones that survive the trial move end up
            // with two or more liberties.
            legals.firstOrNull { rescueGain(board, it, me, myAtari) }?.let { return it }
        }

        // 避免自我打吃（落下后只剩一口气且无提子 → 跳过）
        val safe = legals.filter { !isSelfAtari(board, it, me) }
        // If every legal move is self-atari, it falls back to the full legal list, so a non-empty
        // list always yields a move.
        return safe.ifEmpty { legals }.random()
    }

    /** 试下一手，返回被提的棋子；落子非法时返回空列表。 */
    private fun tryCapture(board: GoBoard, p: GoPoint, me: GoPlayer): List<GoPoint> {
        val trial = board.clone()
        return try { trial.play(GoMove.Play(p), me).capturedStones } catch (_: Throwable) { emptyList() }
    }

    private fun rescueGain(board: GoBoard, p: GoPoint, me: GoPlayer, stones: Set<GoPoint>): Boolean {
        val trial = board.clone()
        return try {
            trial.play(GoMove.Play(p), me)
            // Stones that are no longer mine after the trial are filtered out first. If none
            // remain, all() on the empty list is true.
            stones.filter { trial.stone(it) == me.raw }.all { trial.liberties(it).size >= 2 }
        } catch (_: Throwable) { false }
    }

    private fun isSelfAtari(board: GoBoard, p: GoPoint, me: GoPlayer): Boolean {
        val trial = board.clone()
        return try {
            val res = trial.play(GoMove.Play(p), me)
            // A move that captures is never treated as self-atari, even if it is left with one
            // liberty. A move that throws counts as self-atari, so it is kept out of the safe
            // list.
            if (res.capturedStones.isNotEmpty()) false
            else trial.liberties(p).size == 1
        } catch (_: Throwable) { true }
    }

    companion object {
        /**
         * 把 GTP move 串（["B a1", "W b2", ...]）回放成 GoBoard。
         * 格式错误或坐标无法解析时返回 null；非法落子直接忽略。
         */
        fun replay(size: Int, moves: List<String>): GoBoard? {
            val b = GoBoard(size)
            for (m in moves) {
                val parts = m.split(" ")
                if (parts.size != 2) return null
                // Any colour token other than "B" is read as white.
                val color = if (parts[0] == "B") GoPlayer.BLACK else GoPlayer.WHITE
                val coord = parts[1]
                if (coord.uppercase() == "PASS") {
                    runCatching { b.play(GoMove.Pass, color) }
                } else {
                    // An unreadable coordinate aborts the whole replay with null. Illegal plays
                    // and passes that throw are swallowed by runCatching and skipped.
                    val pt = GoBoard.point(coord, size) ?: return null
                    runCatching { b.play(GoMove.Play(pt), color) }
                }
            }
            return b
        }
    }
}
