/*
 * Keeps a Go position as a flat integer grid and enforces capture, suicide and ko rules on it,
 * with conversion to and from GTP coordinates. play checks the turn and hands stones to place.
 * place writes the stone, removes enemy groups left without liberties, rejects suicide, sets the
 * ko point and capture counters, then passes the turn and records the move. group and liberties
 * are flood fills over neighbors. isLegal and legalMoves reuse them by writing a stone temporarily
 * and restoring the cell. The extension functions at the end change grid, ko and turn directly,
 * with no rule checks.
 */
package com.dramerel.boardkernel

/**
 * 围棋盘盘面状态 + 落子规则引擎。
 *
 * 规则：提子 / 自杀禁 / 劫规则。
 *
 * 字段语义： - grid[y * size + x] = Int（0 空 / 1 黑 / 2 白） - turn 下个落子的棋手（= 最近一次 play 的 opponent） - koPoint
 * 劫点，非法落子 - capturedByBlack / capturedByWhite 累计提子数 - moveHistory 落子记录
 */
class GoBoard(val size: Int) {
    /**
     * Indexed as y * size + x, so on a 9x9 board the point (2,3) is cell 29. Cell values 1 and 2
     * match GoPlayer.raw.
     */
    var grid: IntArray = IntArray(size * size)
        internal set
    var turn: GoPlayer = GoPlayer.BLACK
        internal set
    /**
     * Holds the single stone taken by the last ko-shaped capture. Both place and isLegal refuse
     * this point. It is cleared by a pass and reset by every successful placement.
     */
    var koPoint: GoPoint? = null
        internal set
    var capturedByBlack: Int = 0
        private set
    var capturedByWhite: Int = 0
        private set

    /**
     * Appended only after a pass or placement succeeds, so rejected moves leave no entry.
     */
    val moveHistory: MutableList<GoMove> = mutableListOf()

    init {
        // The upper bound also keeps every column inside the 25-letter GTP table below.
        require(size in 4..25) { "棋盘路数须在 4-25 之间" }
    }

    /**
     * Off-board points give null, so a test such as stone(n) != 0 treats them like occupied cells.
     */
    fun stone(at: GoPoint): Int? {
        return if (isInBounds(at)) grid[at.y * size + at.x] else null
    }

    fun isInBounds(p: GoPoint) =
            p.x in 0 until size && p.y in 0 until size

    /**
     * Yields only on-board points, so an edge point has 3 neighbours and a corner has 2.
     */
    fun neighbors(of: GoPoint): List<GoPoint> = buildList {
        val deltas =
                listOf(
                        Pair(-1, 0),
                        Pair(1, 0),
                        Pair(0, -1),
                        Pair(0, 1)
                )
        for (d in deltas) {
            val n = GoPoint(of.x + d.first, of.y + d.second)
            if (isInBounds(n)) add(n)
        }
    }

    /** 取连通子 */
    fun group(at: GoPoint): List<GoPoint> {
        // An empty or off-board point has no group, which in turn gives it no liberties.
        val color = stone(at) ?: return emptyList()
        if (color == 0) return emptyList()
        // The visited set is also the result, and keeps discovery order with the start point
        // first.
        val visited = linkedSetOf(at)
        val stack = ArrayDeque<GoPoint>()
        stack.addLast(at)
        while (stack.isNotEmpty()) {
            val cur = stack.removeLast()
            for (n in neighbors(cur)) {
                if (stone(n) != color) continue
                if (visited.contains(n)) continue
                visited.add(n)
                stack.addLast(n)
            }
        }
        return visited.toList()
    }

    /** 该整组的气（liberty） */
    fun liberties(at: GoPoint): List<GoPoint> {
        val stones = group(at)
        val libs = linkedSetOf<GoPoint>()
        for (s in stones) {
            for (n in neighbors(s)) {
                if (stone(n) != 0) continue
                libs.add(n)
            }
        }
        // Liberties are sorted by row and then column, so the order does not depend on how the
        // search ran.
        return libs.sortedWith(compareBy({ it.y }, { it.x }))
    }

    /**
     * An empty point has zero liberties, so it is never reported as in atari.
     */
    fun isInAtari(at: GoPoint): Boolean = liberties(at).size == 1

    /** 落子/停着 */
    fun play(move: GoMove, by: GoPlayer): MoveOutcome {
        // The turn is checked before the move type, so a pass out of turn also throws.
        if (by != turn) throw GoRuleError.NotYourTurn
        return when (move) {
            GoMove.Pass -> {
                turn = by.opponent
                koPoint = null
                moveHistory.add(GoMove.Pass)
                MoveOutcome(capturedStones = emptyList())
            }
            is GoMove.Play -> place(move.point, by)
        }
    }

    private fun place(p: GoPoint, player: GoPlayer): MoveOutcome {
        // All three checks run before the grid is touched, so a rejection leaves the board
        // unchanged.
        if (!isInBounds(p)) throw GoRuleError.OutOfBounds
        if (stone(p) != 0) throw GoRuleError.Occupied
        if (koPoint == p) throw GoRuleError.Ko

        // 落子（修改 grid）
        val idx = p.y * size + p.x
        // The stone must be on the grid before enemy groups are tested, so that it counts as
        // filling their last liberty.
        grid[idx] = player.raw
        // 收集待提的对方子
        val capturedRaw = mutableListOf<GoPoint>()
        for (n in neighbors(p)) {
            if (stone(n) == player.opponent.raw) {
                val enemyGroup = group(n)
                val hasLiberty = enemyGroup.any { s ->
                    neighbors(s).any { stone(it) == 0 }
                }
                if (!hasLiberty) {
                    capturedRaw.addAll(enemyGroup)
                }
            }
        }
        // Two adjacent stones of one enemy group add that group twice, so duplicates are removed
        // here.
        val captured = capturedRaw.distinct()
        for (c in captured) {
            grid[c.y * size + c.x] = 0
        }
        // 自杀合法性：未提子且落子后再无气则非法
        if (capturedRaw.isEmpty() && liberties(p).isEmpty()) {
            grid[idx] = 0
            throw GoRuleError.Suicide
        }

        // 劫——只在"恰好提 1 子且落子为单子、仅剩一口气"时算劫
        koPoint = null
        // Example: taking one stone at (3,3) with a lone stone whose only liberty is (3,3) sets ko
        // at (3,3).
        if (captured.size == 1 && group(p).size == 1 && liberties(p).size == 1) {
            koPoint = captured.first()
        }
        // 累加提子
        if (player == GoPlayer.BLACK) {
            capturedByBlack += captured.size
        } else {
            capturedByWhite += captured.size
        }
        turn = player.opponent
        moveHistory.add(GoMove.Play(p))
        return MoveOutcome(capturedStones = captured)
    }

    /** 非破坏试探：临时落子判断，结束后恢复 grid */
    fun isLegal(p: GoPoint, forPlayer: GoPlayer): Boolean {
        // These are the same checks as place, but they return false instead of throwing. The turn
        // is not checked.
        if (!isInBounds(p)) return false
        if (stone(p) != 0) return false
        if (koPoint == p) return false
        val idx = p.y * size + p.x
        // The finally block clears the cell again even on the early return true.
        grid[idx] = forPlayer.raw
        return try {
            // 1. 紧邻的对方棋串是否气尽？能提子则必然合法
            for (n in neighbors(p)) {
                if (stone(n) == forPlayer.opponent.raw) {
                    val g = group(n)
                    val hasLib = g.any { s ->
                        neighbors(s).any { stone(it) == 0 }
                    }
                    // A capture makes the move legal whatever its own liberties.
                    if (!hasLib) return true
                }
            }
            // 2. 落子后自身是否有气
            liberties(p).isNotEmpty()
        } finally {
            grid[idx] = 0
        }
    }

    /** 返回 forPlayer 的所有合法落子点 */
    fun legalMoves(forPlayer: GoPlayer): List<GoPoint> = buildList {
        // Inside buildList a bare `size` is the list's own size, so the board's is named explicitly.
        for (y in 0 until this@GoBoard.size) for (x in 0 until this@GoBoard.size) {
            val p = GoPoint(x, y)
            if (isLegal(p, forPlayer)) add(p)
        }
    }

    /** 复制整个盘面状态 */
    fun clone(): GoBoard {
        val b = GoBoard(size)
        // The copy has its own grid and history list, so playing on it leaves this board
        // untouched.
        b.grid = grid.copyOf()
        b.turn = turn
        b.koPoint = koPoint
        b.capturedByBlack = capturedByBlack
        b.capturedByWhite = capturedByWhite
        b.moveHistory.addAll(moveHistory)
        return b
    }

    companion object {
        /** GTP 列字母约定：A..Z 跳过 I */
        private val LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ".toCharArray()

        /** GoPoint → GTP 坐标（如 "D4"） */
        fun gtpCoordinate(p: GoPoint, boardSize: Int): String {
            // Rows count from the bottom: on a 19 board, x=3, y=15 gives "D4".
            val col = LETTERS[p.x]
            val row = boardSize - p.y
            return "$col$row"
        }

        /** GTP 坐标 → GoPoint */
        fun point(fromGtp: String, boardSize: Int): GoPoint? {
            // Case is ignored and the rest must be an integer. On a 19 board "A0" gives y=19 and
            // returns null.
            if (fromGtp.length < 2) return null
            val chars = fromGtp.uppercase().toCharArray()
            val x = LETTERS.indexOf(chars[0])
            if (x < 0) return null
            val rowStr = fromGtp.substring(1)
            val row = rowStr.toIntOrNull() ?: return null
            val y = boardSize - row
            return if (x in 0 until boardSize && y in 0 until boardSize)
                    GoPoint(x, y)
            else null
        }
    }
}

/** 直接写入棋子，不做规则检查 */
fun GoBoard.forcePlace(p: GoPoint, player: GoPlayer) {
    // Off-board points are silently ignored. No captures are resolved, and turn, ko, counters and
    // history stay as they were.
    if (!isInBounds(p)) return
    grid[p.y * size + p.x] = player.raw
}

fun GoBoard.clearKo() {
    koPoint = null
}

fun GoBoard.setTurn(player: GoPlayer) {
    turn = player
}
