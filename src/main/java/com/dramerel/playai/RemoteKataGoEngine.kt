/*
 * Sends the board size, komi, handicap, colour to play, visit count and move list as JSON in an
 * HTTP POST, and returns the move from the reply in lowercase. A non-200 status raises
 * BadResponse, and any other exception is rethrown as Network.
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoPlayer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

/**
 * Asks a remote KataGo HTTP server for moves via a JSON POST to
 * `<endpoint>/genmove`.
 */
class RemoteKataGoEngine(endpoint: String) : AiEnginePort {
    override val displayName = "KataGo"
    private val endpoint = endpoint.trimEnd('/')
    /**
     * Fields in the reply that GenMoveResponse lacks are skipped rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun genMove(
        size: Int, komi: Double, handicap: Int, color: GoPlayer,
        visits: Int, moves: List<String>,
    ): String {
        val url = URL("$endpoint/genmove")
        try {
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 30_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            val body = json.encodeToString(
                GenMoveRequest.serializer(),
                GenMoveRequest(
                    size, komi, handicap,
                    if (color == GoPlayer.BLACK) "B" else "W", visits, moves,
                )
            )
            conn.outputStream.use { it.write(body.toByteArray()) }
            // The first catch rethrows this unchanged, so it is not wrapped as Network.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw AiEngineError.BadResponse
            val data = conn.inputStream.use { it.readBytes() }
            // A reply of "D4" is returned as "d4".
            return json.decodeFromString(GenMoveResponse.serializer(), String(data)).move.lowercase()
        } catch (e: AiEngineError) {
            throw e
        } catch (e: Exception) {
            // A null exception message falls back to "network error".
            throw AiEngineError.Network(e.message ?: "network error")
        }
    }
}
