/*
 * Checks engine selection and fallback in EngineRegistry and RemoteKataGoEngine against a refused
 * port and local HTTP servers. A network failure sends a KataGo level to the offline bot, while an
 * error status from a reachable server is raised as BadResponse instead.
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.localServer
import com.dramerel.url
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class EnginesTest {
    @Test
    fun `a KataGo level falls back to the offline bot on a network error`() = runBlocking<Unit> {
        var fellBack = false
        // Port 1 on loopback refuses the connection at once.
        val registry = EngineRegistry("http://127.0.0.1:1").withFallback { fellBack = true }
        val move = registry.engine(AiLevel.KATA_STRONG).genMove(9, 6.5, 0, GoPlayer.WHITE, 128, listOf("B E5"))
        assertTrue(fellBack)
        val p = assertNotNull(GoBoard.point(move!!, 9))
        // The fallback bot's move is a real point on the 9x9 board, but not E5, where black
        // already stands.
        assertTrue(p != GoBoard.point("E5", 9))
        // The easiest level uses SimpleBot directly, with no remote engine in front of it.
        assertTrue(registry.engine(AiLevel.LITTLE_HELPER) is SimpleBot)
    }

    @Test
    fun `RemoteKataGoEngine posts the position and reads the move, a bad status is no network error`() = runBlocking<Unit> {
        val seen = mutableListOf<String>()
        // The server records each request body in seen so the JSON sent can be checked.
        val ok = localServer("/genmove", 200, """{"move":"D4"}""".toByteArray(), seen)
        val bad = localServer("/genmove", 500, ByteArray(0))
        try {
            // The server's "D4" comes back in lower case as "d4".
            assertEquals("d4", RemoteKataGoEngine(ok.url + "/").genMove(9, 6.5, 0, GoPlayer.WHITE, 16, listOf("B E5")))
            assertTrue(seen.single().contains("\"color\":\"W\"") && seen.single().contains("\"moves\":[\"B E5\"]"), seen.single())
            // A 500 reply reaches the server, so FallbackEngine passes BadResponse through instead
            // of asking SimpleBot.
            assertFailsWith<AiEngineError.BadResponse> {
                FallbackEngine(RemoteKataGoEngine(bad.url), SimpleBot()).genMove(9, 6.5, 0, GoPlayer.WHITE, 16, emptyList())
            }
        } finally {
            ok.stop(0); bad.stop(0)
        }
    }
}
