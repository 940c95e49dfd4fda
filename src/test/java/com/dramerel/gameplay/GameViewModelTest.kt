/*
 * Drives GameViewModel through whole games with real and scripted engines, checking captures,
 * undo, passes, engine errors and the coach hint. The unconfined scope runs each engine reply
 * inside the tap that triggered it, so after a tap it is already the child's turn again. Scripted
 * engines hand out GTP moves from a queue in order, so each test's script lists the engine's
 * replies to the child's taps one by one. Board contents are read back as raw stone values through
 * the at helper.
 */
package com.dramerel.gameplay

import androidx.compose.runtime.mutableStateOf
import com.dramerel.app.AppServices
import com.dramerel.app.requestCoachHint
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.initServices
import com.dramerel.playai.AiEnginePort
import com.dramerel.playai.AiLevel
import com.dramerel.playai.EngineRegistry
import com.dramerel.narrator.Narrator
import com.dramerel.playai.SimpleBot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertTrue

class GameViewModelTest {
    /**
     * Dispatchers.Unconfined starts launched coroutines in the caller's thread, which keeps engine
     * replies and the coach hint synchronous for the assertions.
     */
    private val now = CoroutineScope(Dispatchers.Unconfined)

    @Test
    fun `a capture game against the offline bot plays to a result`() {
        initServices()
        val vm = GameViewModel(engineRegistry = AppServices.flowTunedRegistry(), scope = now)
        vm.restart(5, GoPlayer.BLACK, GameMode.CaptureGoal(1), AiLevel.LITTLE_HELPER)
        val me = SimpleBot()
        // Sixty turns cap the game; once it has ended, each remaining round returns at once.
        repeat(60) {
            if (vm.phase.value is GamePhase.HumanWon || vm.phase.value is GamePhase.AiWon) return@repeat
            // SimpleBot chooses the child's black moves as well, so the game needs no fixed
            // script.
            vm.tap(me.pickMove(vm.board.value, GoPlayer.BLACK)!!)
            // The bot has answered by now and it is the child's turn again, said as such.
            if (vm.phase.value == GamePhase.Playing) assertTrue(!vm.message.value.contains("想棋"), vm.message.value)
        }
        assertTrue(vm.phase.value is GamePhase.HumanWon || vm.phase.value is GamePhase.AiWon)
        assertTrue(vm.humanCaptures >= 1 || vm.aiCaptures >= 1)
    }

    /** Answers with the given moves in turn. */
    private class Scripted(vararg moves: String) : AiEnginePort {
        /**
         * When the queue is empty, removeFirst throws NoSuchElementException, which the tests use
         * as a failing engine turn.
         */
        val queue = ArrayDeque(moves.toList())
        override val displayName = "scripted"
        override suspend fun genMove(size: Int, komi: Double, handicap: Int, color: GoPlayer, visits: Int, moves: List<String>) =
            queue.removeFirst()
    }

    private fun vmWith(engine: AiEnginePort) =
        GameViewModel(engineRegistry = EngineRegistry(customEngineFactory = { engine }), scope = now)

    /**
     * Returns the raw stone value at a GTP coordinate: 0 for empty, otherwise a player's raw
     * value.
     */
    private fun GameViewModel.at(gtp: String) = board.value.stone(GoBoard.point(gtp, boardSize)!!)

    @Test
    fun `undo takes back both moves and the first to the capture target wins`() {
        // Replies in order: C4 to C3, A1 to B4, then after the undo A2 to B4, A3 to D4; C5
        // captures before E5 is asked for.
        val vm = vmWith(Scripted("C4", "A1", "A2", "A3", "E5"))
        vm.restart(5, GoPlayer.BLACK, GameMode.CaptureGoal(1), AiLevel.KATA_EASY)
        vm.tap(GoBoard.point("C3", 5)!!)
        vm.tap(GoBoard.point("B4", 5)!!)
        assertEquals(GoPlayer.BLACK.raw, vm.at("B4"))
        vm.undo()
        assertEquals(0, vm.at("B4"))
        assertEquals(0, vm.at("A1"))
        assertEquals(GoPlayer.WHITE.raw, vm.at("C4"))
        // The exported SGF, converted back to GTP tokens, holds only the two moves left after the
        // undo.
        assertEquals(listOf("B C3", "W C4"), tokens(vm))
        for (p in listOf("B4", "D4", "C5")) vm.tap(GoBoard.point(p, 5)!!)
        // C5 closes the last liberty of the white stone on C4 (C3, B4, D4 and C5 around it),
        // reaching the one-capture goal.
        assertTrue(vm.phase.value is GamePhase.HumanWon)
        assertEquals(1, vm.humanCaptures)
        // After the game has ended a tap changes nothing.
        vm.tap(GoBoard.point("E1", 5)!!)
        assertEquals(0, vm.at("E1"))
        // Undoing the win takes back the winning move and the engine's reply before it, so the
        // engine is on move again: it plays, and the child's turn comes back.
        vm.undo()
        assertEquals(GoPlayer.WHITE.raw, vm.at("E5"))
        assertTrue(vm.isHumanTurn)
    }

    @Test
    fun `the engine moves first when the child takes white, and its capture wins the race`() {
        // The engine, playing black, opens with C3; it answers A5 with A4 and E1 with B5, which
        // takes the stone on A5 with A4 and B5 around it.
        val vm = vmWith(Scripted("C3", "A4", "B5"))
        vm.restart(5, GoPlayer.WHITE, GameMode.CaptureGoal(1), AiLevel.KATA_EASY)
        assertEquals(GoPlayer.BLACK.raw, vm.at("C3"))
        assertTrue(vm.isHumanTurn)
        vm.tap(GoBoard.point("A5", 5)!!)
        vm.tap(GoBoard.point("E1", 5)!!)
        assertTrue(vm.phase.value is GamePhase.AiWon)
        assertEquals(1, vm.aiCaptures)
    }

    @Test
    fun `an engine pass is undone with the move before it, and a pass gives a new board`() {
        // D3 answers C3 and PASS answers E3; undo removes both the pass and E3.
        val vm = vmWith(Scripted("D3", "PASS"))
        vm.restart(5, GoPlayer.BLACK, GameMode.CaptureGoal(1), AiLevel.KATA_EASY)
        vm.tap(GoBoard.point("C3", 5)!!)
        vm.tap(GoBoard.point("E3", 5)!!)
        vm.undo()
        assertEquals(GoPlayer.WHITE.raw, vm.at("D3"))
        assertEquals(0, vm.at("E3"))
        assertTrue(vm.isHumanTurn)
        // The script is used up, so the engine's turn fails and only the child's pass is played.
        val before = vm.board.value
        vm.humanPass()
        assertNotSame(before, vm.board.value)
        assertEquals(GoPlayer.WHITE, vm.board.value.turn)
    }

    @Test
    fun `an engine answer off the board or on a stone is reported, and undo gives the move back`() {
        // The first round answers C3 with C3, a point already taken; after the undo the second
        // round answers with Z9, which is off a 5x5 board.
        val vm = vmWith(Scripted("C3", "Z9"))
        vm.restart(5, GoPlayer.BLACK, GameMode.CaptureGoal(1), AiLevel.KATA_EASY)
        repeat(2) {
            vm.tap(GoBoard.point("C3", 5)!!)
            assertEquals("对方想棋遇到点小问题，再点一下试试~", vm.message.value)
            vm.undo()
            assertTrue(vm.isHumanTurn)
        }
    }

    @Test
    fun `the coach stops thinking as soon as its hint is shown`() {
        val vm = vmWith(Scripted("B2"))
        vm.restart(5, GoPlayer.BLACK, GameMode.CaptureGoal(1), AiLevel.KATA_EASY)
        val hint = mutableStateOf<GoPoint?>(null)
        val thinking = mutableStateOf(true)
        // The hint comes from the same scripted engine; the narrator is off so only the hint and
        // thinking states change.
        now.launch { requestCoachHint(vm, Narrator().apply { isEnabled = false }, hint, mutableStateOf(""), thinking) }
        assertEquals(GoBoard.point("B2", 5), hint.value)
        assertFalse(thinking.value)
    }

    /**
     * Round-trips the exported SGF into GTP tokens such as "B C3" for comparison.
     */
    private fun tokens(vm: GameViewModel) =
        com.dramerel.sgf.SgfDocument.toGtpTokens(vm.exportSGF(), vm.boardSize)
}
