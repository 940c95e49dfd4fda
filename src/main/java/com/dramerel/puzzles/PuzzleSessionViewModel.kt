/*
 * Runs one puzzle at a time: it picks a puzzle for the ladder's current tier, builds its board and
 * answer points, and judges taps as point selections or as a move played on a copy of the board. A
 * solve tells the ladder whether it came with no misses and opens the explanation, which blocks
 * taps until nextPuzzle loads another puzzle, avoiding the six most recent ids.
 */
package com.dramerel.puzzles

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 做题会话：当前题、棋盘、达成集；按规则裁判；连对升档 / 连错放简 / 正确率微调。 */
class PuzzleSessionViewModel(
    private val pool: List<Puzzle>,
    private val ladder: PuzzleLadder,
    private val scope: CoroutineScope,
) {
    /**
     * Falls back to the first pool entry when the catalog returns null, so the pool must not be
     * empty.
     */
    private val _current = MutableStateFlow(PuzzleCatalog.puzzle(ladder.nextTierIndex, emptyList(), pool) ?: pool.first())
    val current: StateFlow<Puzzle> = _current
    private val _board = MutableStateFlow(PuzzleBoard.setup(_current.value))
    val board: StateFlow<GoBoard> = _board

    private var answers: List<GoPoint> = PuzzleBoard.answers(_current.value)
    private val _foundPoints = MutableStateFlow<Set<GoPoint>>(emptySet())
    val foundPoints: StateFlow<Set<GoPoint>> = _foundPoints

    val message = MutableStateFlow(_current.value.prompt)
    private val _wrongAttempts = MutableStateFlow(0)
    val wrongAttempts: StateFlow<Int> = _wrongAttempts
    val showHint = MutableStateFlow(false)
    val showExplain = MutableStateFlow(false)
    private val _lastMove = MutableStateFlow<GoPoint?>(null)
    val lastMove: StateFlow<GoPoint?> = _lastMove
    private val _flashCaptures = MutableStateFlow<List<GoPoint>>(emptyList())
    val flashCaptures: StateFlow<List<GoPoint>> = _flashCaptures
    val shake = MutableStateFlow(false)
    private val _solvedCount = MutableStateFlow(0)
    val solvedCount: StateFlow<Int> = _solvedCount

    /** 刚结算的升降档事件。 */
    private val _lastLadderMove = MutableStateFlow<LadderMove?>(null)
    val lastLadderMove: StateFlow<LadderMove?> = _lastLadderMove

    private val recentIds = mutableListOf<String>()

    val hint: String get() = _current.value.hint ?: "再仔细看看棋盘"
    val explain: String get() = _current.value.explain
    val boardSize: Int get() = _current.value.boardSize
    val tierIndex: Int get() = ladder.nextTierIndex
    val correctStreak: Int get() = ladder.correctStreak.value
    val tierTitle: String get() = "第 ${ladder.nextTierIndex} 关"

    val visualHintPoint: GoPoint?
        get() {
            // The point is shown only from the second wrong attempt on, and it is the first answer
            // not yet found.
            if (_wrongAttempts.value < 2) return null
            return answers.firstOrNull { it !in _foundPoints.value }
        }

    fun tap(point: GoPoint) {
        // Taps are ignored while the explanation is open, and puzzles of any other kind ignore
        // taps entirely.
        if (showExplain.value) return
        when (_current.value.kind) {
            "selectPoints" -> handleSelect(point)
            "playMove" -> handlePlay(point)
        }
    }

    private fun handleSelect(point: GoPoint) {
        if (point in _foundPoints.value) return
        if (point in answers) {
            _foundPoints.value = _foundPoints.value + point
            // Found points only ever come from answers, so equal sizes mean all are found; with 3
            // answers and 1 found, the message reports 2 left.
            if (_foundPoints.value.size == answers.size) { message.value = "全部找对啦！"; solved() }
            else message.value = "对！还有 ${answers.size - _foundPoints.value.size} 个，继续找！"
        } else miss()
    }

    private fun handlePlay(point: GoPoint) {
        if (point in answers) {
            try {
                // Playing on a clone keeps the shown board unchanged if play throws; that failure
                // only sets a message, with no miss and no solve.
                val b = _board.value.clone()
                val outcome = b.play(GoMove.Play(point), _current.value.mover)
                _board.value = b
                _lastMove.value = point
                _flashCaptures.value = outcome.capturedStones
                if (outcome.capturedStones.isNotEmpty()) {
                    // Captured stones flash for 700 ms, then clear.
                    scope.launch { delay(700); _flashCaptures.value = emptyList() }
                }
                message.value = "正确！"
                solved()
            } catch (e: Exception) { message.value = "咦，这一手下不了，再看看提示" }
        } else miss()
    }

    private fun miss() {
        _wrongAttempts.value += 1; shake.value = true
        message.value = "这个点不对哦，再想想～"
        // Shake is reset after 400 ms, so each miss gives a short pulse.
        scope.launch { delay(400); shake.value = false }
    }

    private fun solved() {
        // A solve after any miss is recorded to the ladder as a wrong answer.
        val firstTry = _wrongAttempts.value == 0
        val move = ladder.record(firstTry)
        _lastLadderMove.value = move
        _solvedCount.value += 1
        showExplain.value = true
    }

    fun nextPuzzle() {
        showExplain.value = false; showHint.value = false
        _wrongAttempts.value = 0; _foundPoints.value = emptySet()
        _lastLadderMove.value = null
        recentIds.add(_current.value.id)
        while (recentIds.size > 6) recentIds.removeAt(0)
        // If the catalog finds nothing, the same puzzle is kept and its board and answers are
        // rebuilt.
        _current.value = PuzzleCatalog.puzzle(ladder.nextTierIndex, recentIds.toList(), pool) ?: _current.value
        _board.value = PuzzleBoard.setup(_current.value)
        answers = PuzzleBoard.answers(_current.value)
        message.value = _current.value.prompt
    }
}
