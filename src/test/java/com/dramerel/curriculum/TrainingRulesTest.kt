/*
 * Checks the bundled lessons, puzzles and famous game against the board rules, then drives a
 * lesson session, the progress store, the puzzle ladder and the game replay through their rules.
 * Lessons and puzzles are checked by playing each answer on a board built from its own setup. The
 * lesson test runs the view model on an unconfined scope so each tap takes effect before the next
 * assertion. Progress, ladder and replay each start from an empty in-memory store, so no test
 * depends on another.
 */
package com.dramerel.curriculum

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.famousgames.FamousGameLoader
import com.dramerel.famousgames.FamousGameReplay
import com.dramerel.gamification.ProgressStore
import com.dramerel.gamification.isLevelUnlocked
import com.dramerel.kvstore.InMemoryKeyValueStore
import com.dramerel.puzzles.LadderMove
import com.dramerel.puzzles.PuzzleBoard
import com.dramerel.puzzles.PuzzleCatalog
import com.dramerel.puzzles.PuzzleLadder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TrainingRulesTest {
    private val levels = CurriculumCatalog.loadAll()

    @Test
    fun `every bundled answer is a point of its board, and every playMove answer is legal there`() {
        // Exactly two levels are bundled; the unlock checks below index them as level 0 and level
        // 1.
        assertEquals(listOf("L0", "L1"), levels.map { it.id })
        for (step in levels.flatMap { it.lessons }.flatMap { it.steps }) {
            val answers = step.answers.map { GoBoard.point(it, step.boardSize) }
            // Any answer that GoBoard.point cannot read as a point of the step's board size fails
            // here, with the step's prompt as the message.
            assertTrue(answers.all { it != null }, step.prompt)
            // Each answer is played on a fresh board built from the step's setup, so answers are
            // checked one at a time and never as a sequence.
            if (step.kind == "playMove") answers.forEach { CurriculumLoader.setupBoard(step).play(GoMove.Play(it!!), step.mover) }
        }
        val puzzles = PuzzleCatalog.loadAll()
        assertEquals(setOf(1, 2, 3), puzzles.map { it.tier }.toSet())
        for (p in puzzles) {
            // Every stored answer must convert to a point; a count that differs means one was
            // dropped.
            assertEquals(p.answers.size, PuzzleBoard.answers(p).size, p.id)
            if (p.kind == "playMove") PuzzleBoard.answers(p).forEach { PuzzleBoard.setup(p).play(GoMove.Play(it), p.mover) }
        }
    }

    @Test
    fun `a step counts wrong taps, resumes at a saved step, and stars fall with mistakes`() {
        val lesson = levels[0].lessons[0]
        // Starting at step index 1 with 5 wrong attempts already counted is how a saved checkpoint
        // is resumed.
        val vm = LessonSessionViewModel(lesson, CoroutineScope(Dispatchers.Unconfined), startStep = 1, initialWrongAttempts = 5)
        // The progress text is one-based: step index 1 of a two-step lesson reads as 2 of 2.
        assertEquals("第 2/2 关", vm.progressText)
        vm.tap(GoBoard.point("A1", 5)!!)
        assertEquals(6, vm.wrongAttempts.value)
        // After a wrong tap the hint point is the current step's first answer.
        assertEquals(GoBoard.point(lesson.steps[1].answers[0], 5), vm.visualHintPoint)
        vm.tap(GoBoard.point(lesson.steps[1].answers[0], 5)!!)
        assertTrue(vm.showExplain.value)
        vm.nextStep()
        assertTrue(vm.finished.value)
        // With 6 wrong attempts in all, the finished lesson earns 1 star.
        assertEquals(1, vm.earnedStars)

        val progress = ProgressStore(InMemoryKeyValueStore())
        // A checkpoint holds the step index and the wrong count so far; it does not unlock
        // anything on its own.
        progress.saveCheckpoint(lesson.id, 1, 4)
        assertEquals(1, progress.checkpoint(lesson.id)!!.stepIndex)
        assertFalse(progress.isLevelUnlocked(1, levels))
        progress.record(lesson.id, 4)
        // Recording the lesson clears its checkpoint, and 4 mistakes earn 2 stars.
        assertNull(progress.checkpoint(lesson.id))
        assertEquals(2, progress.stars(lesson.id))
        progress.record(lesson.id, 9) // a worse replay keeps the best
        assertEquals(2, progress.stars(lesson.id))
        assertTrue(progress.isUnlocked(1, levels[0].lessons))
        progress.record(levels[0].lessons[1].id, 0)
        // Level 1 unlocks only once the second lesson of level 0 is recorded too, even with a zero
        // second argument.
        assertTrue(progress.isLevelUnlocked(1, levels))
    }

    @Test
    fun `the ladder climbs after three first-try solves and drops after two misses`() {
        val ladder = PuzzleLadder(InMemoryKeyValueStore())
        // Only the third first-try solve returns UP; the two before it return null.
        assertEquals(listOf(null, null, LadderMove.UP), List(3) { ladder.record(true) })
        // One climb moves the tier by 0.5, here from 1.0 to 1.5, and one drop brings it back.
        assertEquals(1.5, ladder.tier.value)
        assertEquals(listOf(null, LadderMove.DOWN), List(2) { ladder.record(false) })
        assertEquals(1.0, ladder.tier.value)
    }

    @Test
    fun `the replay maps step n to move n`() {
        val game = FamousGameLoader.loadAll().single()
        val replay = FamousGameReplay(game)
        assertTrue(replay.failedMoves.isEmpty())
        // Step 0 is the empty board, so there is one step more than there are moves.
        assertEquals(game.moves.size + 1, replay.count)
        assertNull(replay.lastMove(0))
        assertEquals(GoBoard.point(game.moves[0].coord, 9), replay.lastMove(1))
        assertEquals(game.moves[0].comment, replay.commentary(1))
        // A step past the end shows the board with every move played.
        assertEquals(game.moves.size, replay.board(99).moveHistory.size)
    }
}
