package com.dramerel.review

import kotlinx.serialization.Serializable

/** Body of `POST <endpoint>/analyze`: the game's GTP tokens ("B D4", "W PASS"). */
@Serializable
data class AnalyzeRequest(
    val size: Int,
    val komi: Double,
    val visits: Int,
    val moves: List<String>,
)
