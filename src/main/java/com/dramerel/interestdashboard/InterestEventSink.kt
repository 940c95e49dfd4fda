package com.dramerel.interestdashboard

/**
 * Records finished games and completed lessons.
 * Implemented by [InterestStatsStore].
 */
interface InterestEventSink {
    /**
     * Each call counts one finished game and adds to the active streak for the current day.
     */
    fun recordGameEnded(win: Boolean)
    fun recordLessonCompleted(lessonId: String)
}
