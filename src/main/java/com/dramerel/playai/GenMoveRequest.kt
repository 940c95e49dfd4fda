package com.dramerel.playai

import kotlinx.serialization.Serializable

/** Body of `POST <endpoint>/genmove`; [color] is "B" or "W", [moves] the GTP tokens ("B D4"). */
@Serializable
data class GenMoveRequest(
    val size: Int,
    val komi: Double,
    val handicap: Int,
    val color: String,
    val visits: Int,
    val moves: List<String>,
)

/** Answer of `/genmove`: a GTP coordinate, "pass" or "resign". */
@Serializable
data class GenMoveResponse(val move: String)
