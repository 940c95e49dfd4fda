/*
 * Serializable record pairing a played move with an optional best move and scores.
 */
package com.dramerel.review

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing from decoded input.
 */
@Serializable
data class ReviewTurn(
    val turn: Int,
    val color: String,
    val played: String,
    val best: String? = null,
    val playedScore: Double? = null,
    val bestScore: Double? = null,
    val lossPoints: Double? = null,
)
