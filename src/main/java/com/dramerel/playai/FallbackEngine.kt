/*
 * Wraps a primary engine so that a Network error retries the same request on the fallback engine
 * and reports it through onFallback; if the fallback throws, the original Network error is
 * rethrown.
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoPlayer

class FallbackEngine(
    val primary: AiEnginePort,
    val fallback: AiEnginePort,
    private val onFallback: (Throwable) -> Unit = {},
) : AiEnginePort {
    override val displayName: String get() = "${primary.displayName} · ${fallback.displayName}替补"

    override suspend fun genMove(
        size: Int, komi: Double, handicap: Int, color: GoPlayer, visits: Int, moves: List<String>,
    ): String? {
        return try {
            // BadResponse, other exceptions and a null result pass through without any fallback.
            primary.genMove(size, komi, handicap, color, visits, moves)
        } catch (e: AiEngineError.Network) {
            onFallback(e)
            // 主引擎网络出错时改用备用引擎；备用也失败则抛出原网络错误
            try {
                fallback.genMove(size, komi, handicap, color, visits, moves)
            } catch (fbErr: Exception) {
                throw e
            }
        }
    }
}
