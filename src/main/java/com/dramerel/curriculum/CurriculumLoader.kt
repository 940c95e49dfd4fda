package com.dramerel.curriculum

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.forcePlace
import com.dramerel.boardkernel.setTurn
import java.io.InputStream
import kotlinx.serialization.json.Json

/** Loads curriculum levels from JSON; returns null when the input can't be read or parsed. */
object CurriculumLoader {
    /**
     * Levels may carry keys this model doesn't declare; ignoring them keeps such files loadable
     * instead of failing to null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun loadLevel(text: String): CurriculumLevel? = runCatching {
        json.decodeFromString<CurriculumLevel>(text)
    }.getOrNull()

    fun loadLevel(stream: InputStream): CurriculumLevel? = runCatching {
        // The stream is closed even when parsing fails; bytes are always read as UTF-8.
        stream.use { loadLevel(it.readBytes().toString(Charsets.UTF_8)) }
    }.getOrNull()

    /** Board coordinate → engine point, or null if it doesn't parse for this board size. */
    fun point(s: String, boardSize: Int): GoPoint? = GoBoard.point(s, boardSize)

    /** Build a board for a lesson step from its declared stones with the step's player to move. */
    fun setupBoard(step: LessonStep): GoBoard {
        val b = GoBoard(step.boardSize)
        // Coordinates that don't parse for this size are skipped silently. White is placed after
        // black, so a point listed in both ends up white.
        for (s in step.black) point(s, step.boardSize)?.let { b.forcePlace(it, GoPlayer.BLACK) }
        for (s in step.white) point(s, step.boardSize)?.let { b.forcePlace(it, GoPlayer.WHITE) }
        b.setTurn(step.mover)
        return b
    }
}
