/*
 * Read-only result of InterestStatsStore.snapshot: seven-day totals, replay figures, streak, win
 * rate, daily trend and replay leaders.
 */
package com.dramerel.interestdashboard

data class InterestSnapshot(
    val weekGames: Int,
    val weekLessons: Int,
    val replayCount: Int,
    val replayRate: Double,
    val activeStreak: Int,
    val totalGames: Int,
    val totalWins: Int,
    val winRate: Double,
    val dailyTrend: List<DailyCount>,
    val replayLeaders: List<Pair<String, Int>>
)
