/*
 * Sends a game's board size, komi, visit count and moves as a JSON POST to the endpoint's analyze
 * path. It then decodes the reply into a ReviewResult, and throws on any non-200 status.
 */
package com.dramerel.review

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

/** `-Ddramerel.analysisUrl=...` points the review at another analysis service (e.g. the stubs/ gateway). */
class ReviewEngine(
    private val endpoint: String = System.getProperty("dramerel.analysisUrl", "https://analysis.example/katago"),
) {

    private val json = Json { ignoreUnknownKeys = true }

    fun analyze(size: Int, komi: Double, visits: Int, moves: List<String>): ReviewResult {
        // Trailing slashes are trimmed, so an endpoint with or without one gives exactly one slash
        // before analyze.
        val url = URL("${endpoint.trimEnd('/')}/analyze")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 300_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        val body = json.encodeToString(AnalyzeRequest.serializer(), AnalyzeRequest(size, komi, visits, moves))
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            throw IllegalStateException("analyze HTTP ${conn.responseCode}")
        }
        val text = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        // Fields in the reply that ReviewResult lacks are skipped, since the parser ignores
        // unknown keys.
        return json.decodeFromString(ReviewResult.serializer(), text)
    }
}
