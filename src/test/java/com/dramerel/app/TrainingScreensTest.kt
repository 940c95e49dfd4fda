package com.dramerel.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.dramerel.initServices
import com.dramerel.tapBoard
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class TrainingScreensTest {
    /**
     * Must match the width of the Box below, since tapBoard works out cell sizes from it.
     */
    private val width = 360.dp

    @Test
    fun `a lesson left halfway resumes there, and finishing it records stars, streak and interest`() = runComposeUiTest {
        initServices()
        // This lesson is expected to have exactly two steps.
        val lesson = AppServices.curriculumLevels[0].lessons[1]
        val lessonsBefore = AppServices.interest.snapshot().weekLessons
        var open by mutableStateOf(true)
        setContent { Box(Modifier.size(width, 720.dp)) { if (open) LessonScreen(lesson) { open = false } } }

        val first = lesson.steps[0]
        // On the first step the board sits under the story; on later steps, under the prompt.
        tapBoard(lesson.story, width, first.boardSize, *first.answers.toTypedArray())
        onNodeWithText("全部找对啦！").assertExists()
        onNodeWithText(first.explain).assertExists()
        onNodeWithText("下一关").performClick()
        // Leaving after the first step saves a checkpoint at step index 1.
        onNodeWithText("返回").performClick()
        waitForIdle()
        assertEquals(1, AppServices.progress.checkpoint(lesson.id)!!.stepIndex)

        // Reopening the same lesson must resume at that checkpoint.
        open = true
        waitForIdle()
        onNodeWithText("第 2/2 关").assertExists()
        val second = lesson.steps[1]
        tapBoard(second.prompt, width, second.boardSize, *second.answers.toTypedArray())
        onNodeWithText("正确！").assertExists()
        onNodeWithText("下一关").performClick()
        onNodeWithText("闯关成功！").assertExists()
        waitForIdle()
        // No wrong taps were made, so all three stars; finishing also clears the checkpoint.
        assertEquals(3, AppServices.progress.stars(lesson.id))
        assertNull(AppServices.progress.checkpoint(lesson.id))
        assertTrue(AppServices.progress.streakDays.value >= 1)
        // AppServices is shared by all tests, so counts are compared with their value before the
        // test.
        assertEquals(lessonsBefore + 1, AppServices.interest.snapshot().weekLessons)
    }

    @Test
    fun `a puzzle solved moves the ladder and serves the next one`() = runComposeUiTest {
        initServices()
        // Every solved puzzle adds one entry to the ladder window.
        val windowBefore = AppServices.puzzleLadder.window.value.size
        setContent { Box(Modifier.size(width, 720.dp)) { PuzzleScreen {} } }
        onNodeWithText("已解 0 题").assertExists()
        // The pool holds no two puzzles with the same prompt, so the prompt names the puzzle shown.
        val puzzle = AppServices.puzzlePool.first { p ->
            runCatching { onNodeWithText(p.prompt).assertExists() }.isSuccess
        }
        tapBoard(puzzle.prompt, width, puzzle.boardSize, *puzzle.answers.toTypedArray())
        onNodeWithText(puzzle.explain).assertExists()
        onNodeWithText("已解 1 题").assertExists()
        assertEquals(windowBefore + 1, AppServices.puzzleLadder.window.value.size)
        onNodeWithText("下一题").performClick()
        onNodeWithText("💡 提示").assertExists()
    }

    @Test
    fun `a famous game steps forward with its commentary`() = runComposeUiTest {
        initServices()
        // The bundle must hold exactly one famous game.
        val game = AppServices.famousGames.single()
        setContent { Box(Modifier.size(width, 720.dp)) { FamousGameListScreen() } }
        onNodeWithText(game.title).performClick()
        onNodeWithText(game.story).assertExists()
        onNodeWithText(">").performClick()
        onNodeWithText("第 1 手 / 共 ${game.moves.size} 手").assertExists()
        // The first move must carry a comment.
        onNodeWithText(game.moves[0].comment!!).assertExists()
        onNodeWithText("终章").performClick()
        onNodeWithText(game.epilogue).assertExists()
    }
}
