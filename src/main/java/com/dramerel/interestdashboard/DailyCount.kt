/*
 * One day's game and lesson counts, keyed by an ISO date string.
 */
package com.dramerel.interestdashboard

data class DailyCount(val date: String, val games: Int, val lessons: Int)
