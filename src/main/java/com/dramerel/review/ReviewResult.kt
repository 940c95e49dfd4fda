/*
 * Serializable holder for the list of reviewed turns returned by analysis.
 */
package com.dramerel.review

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResult(val turns: List<ReviewTurn>)
