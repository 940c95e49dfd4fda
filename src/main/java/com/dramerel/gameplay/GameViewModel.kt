/*
 * Runs a human-versus-engine Go game and publishes the board, phase, last move, capture flash and
 * message as state flows for the UI. A human tap or pass plays on a cloned board, pushes the board
 * from before the move onto snapshots, appends a GTP token and launches aiTurn on the scope.
 * aiTurn sends the token list to the engine as history and applies the reply the same way. In
 * capture-goal mode every applied play is checked against the target, and a win is set as the
 * phase. undo pops snapshots and rebuilds the tokens from the restored board, and exportSGF parses
 * the tokens back into moves.
 */
package com.dramerel.gameplay

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.GoRuleError
import com.dramerel.playai.AiEngineError
import com.dramerel.playai.AiEnginePort
import com.dramerel.playai.AiLevel
import com.dramerel.playai.EngineRegistry
import com.dramerel.playai.withFallback
import com.dramerel.sgf.SgfDocument
import com.dramerel.sgf.SgfMoveRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 人机对弈核心：人类落子后由引擎应手（前序落子以 GTP 记录发给引擎）。
 *
 * - 吃子目标模式：先吃够 target 颗的一方获胜。
 * - 悔棋最多退两手（自己的一手与对方的应手）。
 * - 远端引擎出错时回退到备用引擎并提示。
 */
class GameViewModel(
    var boardSize: Int = 9,
    var humanColor: GoPlayer = GoPlayer.BLACK,
    var mode: GameMode = GameMode.CaptureGoal(3),
    var level: AiLevel = AiLevel.LITTLE_HELPER,
    val engineRegistry: EngineRegistry = EngineRegistry("https://engine.example/katago"),
    private val scope: CoroutineScope,
) {
    /**
     * Moves never change the held board in place: each one builds a clone, plays on it and assigns
     * it here.
     */
    private val _board = MutableStateFlow(GoBoard(boardSize))
    val board: StateFlow<GoBoard> = _board
    /**
     * The phase is Thinking while aiTurn waits on the engine. The HumanWon and AiWon phases stop
     * both human moves and engine turns until undo or restart.
     */
    private val _phase = MutableStateFlow<GamePhase>(GamePhase.Playing)
    val phase: StateFlow<GamePhase> = _phase
    private val _lastMove = MutableStateFlow<GoPoint?>(null)
    val lastMove: StateFlow<GoPoint?> = _lastMove
    /** 刚被提走的棋子，短暂闪烁后清空。 */
    private val _flashCaptures = MutableStateFlow<List<GoPoint>>(emptyList())
    val flashCaptures: StateFlow<List<GoPoint>> = _flashCaptures
    val message = MutableStateFlow("")

    /** 远端引擎出错时回退到备用引擎，并提示玩家。 */
    private val effectiveRegistry: EngineRegistry by lazy {
        // Built lazily on first engine access. The fallback callback only posts a message to the
        // player; it does not change the phase.
        engineRegistry.withFallback {
            message.value = "远端高手走神了，棋灵小伙伴来帮忙！"
        }
    }
    /**
     * A getter, so each call reads the current level again, including a level set by restart.
     */
    private val engine: AiEnginePort get() = effectiveRegistry.engine(level)
    /** 已下各手的 GTP 记录（如 "B D4"、"W PASS"），作为 history 发给引擎。 */
    private var moveTokens = mutableListOf<String>()
    /**
     * Holds one entry per applied move, from the human or the engine, play or pass. Each entry is
     * the board as it was before that move.
     */
    private var snapshots = mutableListOf<GoBoard>()

    init {
        // Outside capture-goal mode, captureTarget is 0 and the message shows 0.
        message.value = "你执${if (humanColor == GoPlayer.BLACK) "黑先行" else "白后行"}，吃掉 $captureTarget 颗就赢！"
        // Black moves first, so a human playing white waits for the engine's opening move.
        if (humanColor != GoPlayer.BLACK) scope.launch { aiTurn() }
    }

    fun restart(boardSize: Int, humanColor: GoPlayer, mode: GameMode, level: AiLevel) {
        this.boardSize = boardSize
        this.humanColor = humanColor
        this.mode = mode
        this.level = level
        _board.value = GoBoard(boardSize)
        _phase.value = GamePhase.Playing
        _lastMove.value = null
        _flashCaptures.value = emptyList()
        moveTokens = mutableListOf()
        snapshots = mutableListOf()
        message.value = "你执${if (humanColor == GoPlayer.BLACK) "黑先行" else "白后行"}，吃掉 $captureTarget 颗就赢！"
        // 黑先：人执白时由引擎先下第一手。
        if (humanColor != GoPlayer.BLACK) scope.launch { aiTurn() }
    }

    /**
     * Example: CaptureGoal(3) gives 3, and any other mode gives 0.
     */
    val captureTarget: Int get() = (mode as? GameMode.CaptureGoal)?.target ?: 0

    /**
     * Converts the board's per-colour capture counts into human and engine totals based on
     * humanColor.
     */
    val humanCaptures: Int
        get() = if (humanColor == GoPlayer.BLACK) _board.value.capturedByBlack
                else _board.value.capturedByWhite
    val aiCaptures: Int
        get() = if (humanColor == GoPlayer.BLACK) _board.value.capturedByWhite
                else _board.value.capturedByBlack

    val isHumanTurn: Boolean get() = _board.value.turn == humanColor && _phase.value == GamePhase.Playing

    // MARK: - 人下

    fun tap(point: GoPoint) {
        if (_phase.value != GamePhase.Playing && _phase.value != GamePhase.Thinking) return
        // This turn check rejects taps while the engine is thinking, because during Thinking the
        // board's turn belongs to the engine.
        if (_board.value.turn != humanColor) return
        try {
            val snap = _board.value.clone()
            // If play throws, nothing has been assigned yet, so the board, snapshots and tokens
            // stay unchanged.
            val newBoard = snap.clone()
            val outcome = newBoard.play(GoMove.Play(point), humanColor)
            _board.value = newBoard
            snapshots.add(snap)
            recordToken(point, humanColor)
            _lastMove.value = point
            animateCapture(outcome.capturedStones)
            checkCaptureGoal()
            // If the capture goal has just been reached, no engine turn is launched.
            if (_phase.value != GamePhase.Playing) return  // 终局后不换手 AI
            message.value = if (outcome.capturedStones.isEmpty())
                "落子成功，轮到 ${level.title} 了" else "太棒了！吃掉 ${outcome.capturedStones.size} 颗子！"
            scope.launch { aiTurn() }
        } catch (e: GoRuleError) {
            // Rule violations get a specific text from explain; any other exception gets a generic
            // one.
            message.value = explain(e)
        } catch (e: Exception) {
            message.value = "这一手不能下哦"
        }
    }

    fun humanPass() {
        if (_board.value.turn != humanColor || _phase.value != GamePhase.Playing) return
        // Pass plays on a copy, so the snapshot keeps the board before it and the new board is
        // emitted.
        snapshots.add(_board.value.clone())
        // 停着的结果不需要，出错也忽略
        _board.value = _board.value.clone().also { runCatching { it.play(GoMove.Pass, humanColor) } }
        moveTokens += "${if (humanColor == GoPlayer.BLACK) "B" else "W"} PASS"
        message.value = "你停着了，轮到对方"
        scope.launch { aiTurn() }
    }

    /** 悔棋（最多退两手：对方的应手与自己的一手）。 */
    fun undo() {
        // Pops up to two snapshots. With [s1 before human, s2 before engine], s2 and then s1 are
        // removed, which lands on the board before the human's move. With a single snapshot, only
        // that one is restored.
        if (snapshots.isEmpty()) return
        var target = snapshots.removeAt(snapshots.lastIndex)
        if (snapshots.isNotEmpty()) target = snapshots.removeAt(snapshots.lastIndex)
        _board.value = target
        // The tokens are rebuilt from the restored board's history instead of being trimmed, which
        // keeps them in step with the board whether one or two moves were undone.
        rebuildTokens()
        // Clears a finished game as well, so undoing a winning move lets play continue.
        _phase.value = GamePhase.Playing
        message.value = "悔棋成功，再想一想"
        // 退回后轮到引擎（人执白时引擎的第一手，或终局那手之前）时由引擎接着下。
        if (_board.value.turn != humanColor) scope.launch { aiTurn() }
    }

    // MARK: - AI 应手（currentTurn = humanColor.opponent）

    private suspend fun aiTurn() {
        // Runs only from Playing, so a won phase or an engine turn already in progress blocks a
        // second one.
        if (_phase.value != GamePhase.Playing) return
        _phase.value = GamePhase.Thinking
        message.value = "${level.title} 正在想棋…"
        try {
            // A null reply counts as a pass.
            val raw = engine.genMove(
                size = boardSize, komi = 6.5, handicap = 0,
                color = humanColor.opponent,
                visits = engineRegistry.visits(level), moves = moveTokens.toList(),
            ) ?: "PASS"
            // Uppercasing lets lowercase replies such as "pass" or "d4" match.
            when (raw.uppercase()) {
                "PASS" -> {
                    snapshots.add(_board.value.clone())
                    _board.value = _board.value.clone().also { runCatching { it.play(GoMove.Pass, humanColor.opponent) } }
                    moveTokens += "${if (humanColor.opponent == GoPlayer.BLACK) "B" else "W"} PASS"
                    message.value = "对方停着了，轮到你"
                    _phase.value = GamePhase.Playing
                }
                "RESIGN" -> { _phase.value = GamePhase.HumanWon("对方认输了，你赢啦！") }
                else -> {
                    // A coordinate that cannot be parsed, or a point the board refuses, is
                    // reported through BadResponse and caught below.
                    val p = GoBoard.point(raw.uppercase(), boardSize)
                    if (p != null) {
                        val snap = _board.value.clone()
                        val newBoard = snap.clone()
                        // 引擎给出的点不合法时不落子，按应答有误报告
                        val aiOutcome = runCatching { newBoard.play(GoMove.Play(p), humanColor.opponent) }.getOrNull()
                        if (aiOutcome != null) {
                            _board.value = newBoard
                            snapshots.add(snap)
                            recordToken(p, humanColor.opponent)
                            _lastMove.value = p
                            animateCapture(aiOutcome.capturedStones)
                            checkCaptureGoal()
                            // checkCaptureGoal may have set a won phase; in that case its win
                            // message is left alone.
                            if (_phase.value == GamePhase.Thinking) {
                                message.value = if (aiOutcome.capturedStones.isEmpty())
                                    "轮到你了" else "哎呀，被吃掉 ${aiOutcome.capturedStones.size} 颗子，别灰心！"
                            }
                        } else throw AiEngineError.BadResponse
                    } else throw AiEngineError.BadResponse
                }
            }
        } catch (e: AiEngineError.Network) {
            message.value = "网络实在连不上，等信号好一些再继续~"
        } catch (e: AiEngineError.BadResponse) {
            message.value = "对方想棋遇到点小问题，再点一下试试~"
        } catch (e: Exception) {
            message.value = "引擎走神了（$e），你可以悔棋或换对手"
        }
        // Every path that leaves Thinking returns control to the human. Resign and capture-goal
        // wins keep their won phase.
        if (_phase.value == GamePhase.Thinking) _phase.value = GamePhase.Playing
    }

    private fun checkCaptureGoal() {
        val goal = mode as? GameMode.CaptureGoal ?: return
        val target = goal.target
        // The human's count is checked first, so if both sides are at or above the target, the
        // human wins.
        if (humanCaptures >= target) {
            _phase.value = GamePhase.HumanWon("率先吃到 $target 子，你赢了！🎉")
        } else if (aiCaptures >= target) {
            _phase.value = GamePhase.AiWon("对方先吃够了，再来一局一定赢！")
        }
    }

    private fun recordToken(p: GoPoint, player: GoPlayer) {
        // Produces tokens such as "B D4", the same form that exportSGF splits on a space.
        moveTokens.add("${if (player == GoPlayer.BLACK) "B" else "W"} ${GoBoard.gtpCoordinate(p, boardSize)}")
    }

    /** 按棋盘的落子历史重建记录（黑先，双方交替）。 */
    private fun rebuildTokens() {
        moveTokens = mutableListOf()
        for (i in _board.value.moveHistory.indices) {
            // Assumes black moves first and the colours alternate, so even indices are black.
            val player = if (i % 2 == 0) GoPlayer.BLACK else GoPlayer.WHITE
            when (val mv = _board.value.moveHistory[i]) {
                is GoMove.Pass -> moveTokens.add("${if (player == GoPlayer.BLACK) "B" else "W"} PASS")
                is GoMove.Play -> moveTokens.add(
                    "${if (player == GoPlayer.BLACK) "B" else "W"} ${GoBoard.gtpCoordinate(mv.point, boardSize)}"
                )
            }
        }
    }

    private fun animateCapture(stones: List<GoPoint>) {
        if (stones.isEmpty()) return
        // The flash list is cleared 700 ms later by a coroutine on the same scope.
        _flashCaptures.value = stones
        scope.launch {
            delay(700L)
            _flashCaptures.value = emptyList()
        }
    }

    fun exportSGF(): SgfDocument {
        val moves = mutableListOf<Pair<GoPlayer, GoMove>>()
        for (token in moveTokens) {
            val parts = token.split(" ")
            // Tokens that do not split into exactly two parts, and coordinates that cannot be
            // parsed, are left out of the export.
            if (parts.size == 2) {
                val player = if (parts[0] == "B") GoPlayer.BLACK else GoPlayer.WHITE
                if (parts[1] == "PASS") {
                    moves.add(player to GoMove.Pass)
                    continue
                }
                GoBoard.point(parts[1], boardSize)?.let { moves.add(player to GoMove.Play(it)) }
            }
        }
        return SgfDocument(
            boardSize = boardSize,
            moves = moves.map { SgfMoveRecord(it.first, it.second) },
        )
    }

    // MARK: - 提示
    // 按人类执色向引擎要一手（至少 64 次访问），只问不落子；停着或认输时返回 null。

    suspend fun coachSuggest(): GoPoint? {
        // Unlike aiTurn, this path does not catch engine errors, so they reach the caller. It does
        // not change the board, tokens or phase.
        val raw = engine.genMove(
            size = boardSize, komi = 6.5, handicap = 0,
            color = humanColor,
            visits = maxOf(engineRegistry.visits(level), 64), moves = moveTokens.toList(),
        ) ?: return null
        val upper = raw.uppercase()
        if (upper == "PASS" || upper == "RESIGN") return null
        // Returns null both for a pass or resign and for a reply that is not a valid coordinate.
        return GoBoard.point(upper, boardSize)
    }

    // MARK: - 规则错误提示

    companion object {
        /**
         * The when has no else branch, so a new GoRuleError subtype needs its own branch here.
         */
        fun explain(e: GoRuleError): String = when (e) {
            is GoRuleError.Occupied -> "这里已经有棋子啦"
            is GoRuleError.OutOfBounds -> "下到棋盘外面去啦"
            is GoRuleError.Suicide -> "这是禁入点——下进去自己就没气啦"
            is GoRuleError.Ko -> "打劫要隔一手才能回提哦"
            is GoRuleError.NotYourTurn -> "还没轮到你哦"
        }
    }
}
