package com.dramerel.flowguard

import kotlin.math.max

/**
 * Watches how long you've been playing continuously. Call [gameStarted] when a
 * game begins, [settle] to add the elapsed time of the running game, and
 * [sessionEnded] when the session ends. `now` can be passed in so it's
 * testable with a fake clock.
 *
 * When the accumulated play time reaches [restAfterMillis], a "time to rest"
 * notice is submitted to the shared [InterruptionGate] and the accumulated
 * time is reset to zero.
 */
class RestReminder(
    private val gate: InterruptionGate,
) {
    var restAfterMillis: Long = 30 * 60 * 1000L

    var accumulatedMillis: Long = 0L
        private set

    private var currentGameStart: Long? = null

    fun gameStarted(now: Long = System.currentTimeMillis()) {
        // Ignores repeat calls while a game is open, so the first start time is kept.
        if (currentGameStart == null) currentGameStart = now
    }

    /**
     * Returns true if a rest reminder was submitted this call.
     */
    fun settle(now: Long = System.currentTimeMillis()): Boolean {
        currentGameStart?.let { start ->
            accumulatedMillis += now - start
            // Cleared so a second settle call doesn't count the same stretch twice.
            currentGameStart = null
        }
        if (accumulatedMillis < restAfterMillis) return false
        // Whole minutes, rounded down: 95 minutes (5,700,000 ms) becomes 95; anything under a
        // minute becomes 0.
        val minutes = (accumulatedMillis / 60_000L).toInt()
        // Clamped to at least 1 so the message never says 0 minutes when the threshold is set
        // below one minute.
        gate.submit(PendingNotice.rest(max(1, minutes)))
        accumulatedMillis = 0L
        return true
    }

    fun sessionEnded(now: Long = System.currentTimeMillis()) {
        currentGameStart?.let { start ->
            accumulatedMillis += now - start
        }
        currentGameStart = null
        if (accumulatedMillis < restAfterMillis) return
        // Unlike settle, there is no minimum of 1 here, so a sub-minute threshold can report 0
        // minutes.
        gate.submit(PendingNotice.rest((accumulatedMillis / 60_000L).toInt()))
        accumulatedMillis = 0L
    }
}
