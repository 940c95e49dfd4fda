package com.dramerel.boardkernel

/** 一手合法着法的结果。 */
data class MoveOutcome(val capturedStones: List<GoPoint>)
