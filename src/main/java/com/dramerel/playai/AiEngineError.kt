/*
 * Errors an AI engine may throw; only Network supplies its own message.
 */
package com.dramerel.playai

sealed class AiEngineError : Exception() {
    class Network(private val detail: String) : AiEngineError() {
        override val message: String get() = detail
    }
    object BadResponse : AiEngineError()
}
