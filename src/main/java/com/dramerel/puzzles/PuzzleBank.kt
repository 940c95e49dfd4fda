/*
 * Holds the puzzle list that a puzzle-bank JSON document decodes into.
 */
package com.dramerel.puzzles

import kotlinx.serialization.Serializable

/**
 * Unknown JSON keys are ignored when the catalog decodes this.
 */
@Serializable
data class PuzzleBank(val puzzles: List<Puzzle>)
