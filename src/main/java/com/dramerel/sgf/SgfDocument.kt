package com.dramerel.sgf

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/** Minimal SGF document model. */
@Serializable
data class SgfDocument(
    val boardSize: Int,
    val komi: Double = 6.5,
    val handicap: Int = 0,
    /** Handicap / 置子 preset stones (black). */
    val setupBlack: List<GoPoint> = emptyList(),
    /** White setup stones (default empty). */
    val setupWhite: List<GoPoint> = emptyList(),
    val moves: List<SgfMoveRecord> = emptyList(),
) {
    fun toJson(): String = Json.encodeToString(this)

    /** Append one move and return a new document value. */
    fun withMove(player: GoPlayer, move: GoMove): SgfDocument =
        copy(moves = moves + SgfMoveRecord(player, move))

    val movePairs: List<Pair<GoPlayer, GoMove>>
        get() = moves.map { it.toPair }

    /**
     * Serialize to SGF text with GM/SZ/KM/HA root headers, AB/AW setup stones and B/W move nodes.
     */
    fun toSGF(): String {
        val sb = StringBuilder()
        // Komi is a Double, so a whole value such as 7.0 is written as "7.0", not "7".
        sb.append("(;GM[1]FF[4]SZ[$boardSize]KM[$komi]HA[$handicap]")
        sb.append("PB[示例棋手]PW[AI 陪练]RE[]\n")
        if (setupBlack.isNotEmpty()) {
            // All setup points follow one AB tag, so two stones give a line like AB[dd][pp].
            sb.append("AB").append(setupBlack.joinToString("") { "[${sgfCoord(it)}]" })
            sb.append("\n")
        }
        if (setupWhite.isNotEmpty()) {
            sb.append("AW").append(setupWhite.joinToString("") { "[${sgfCoord(it)}]" })
            sb.append("\n")
        }
        for (m in moves) {
            // A player code of 1 writes a B node, and any other value writes a W node.
            val tag = if (m.p == 1) "B" else "W"
            when {
                // A negative x marks a pass.
                m.x < 0 -> sb.append(";$tag[]")
                else -> sb.append(";$tag[${sgfCoord(GoPoint(m.x, m.y))}]")
            }
        }
        sb.append(")\n")
        return sb.toString()
    }

    private fun sgfCoord(p: GoPoint): String {
        val letters = "abcdefghijklmnopqrstuvwxyz".toCharArray()
        // Column x comes first and row y second, with zero mapped to 'a', so the point (3, 15)
        // becomes "dp".
        return "${letters[p.x]}${letters[p.y]}"
    }

    /** Write the SGF file under [dir] with the given [fileName]. */
    fun saveTo(dir: File, fileName: String): File {
        val f = File(dir, fileName)
        // writeText replaces any existing file of that name and encodes the text as UTF-8.
        f.writeText(toSGF())
        return f
    }

    companion object {
        fun fromJson(text: String): SgfDocument = Json.decodeFromString(text)

        /** Converts the moves to GTP tokens, using [boardSize] for the coordinates. */
        fun toGtpTokens(sgf: SgfDocument, boardSize: Int): List<String> =
            sgf.movePairs.map { (player, move) ->
                val color = if (player == GoPlayer.BLACK) "B" else "W"
                // This when needs no else branch because it covers both Pass and Play.
                when (move) {
                    is GoMove.Pass -> "$color PASS"
                    is GoMove.Play -> "$color ${GoBoard.gtpCoordinate(move.point, boardSize)}"
                }
            }
    }
}
