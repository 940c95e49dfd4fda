package com.dramerel.puzzles

import java.io.InputStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.math.abs

/**
 * The curated puzzle bank: a bundled JSON file, read through a resource reader (the classpath
 * by default).
 */
object PuzzleCatalog {
    /**
     * Unknown keys are ignored, so extra fields in the bank don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Decode a puzzle-bank JSON document; empty on any parse error. */
    fun loadAll(text: String): List<Puzzle> =
        runCatching { json.decodeFromString<PuzzleBank>(text).puzzles }.getOrDefault(emptyList())

    /** Read + decode a puzzle-bank JSON stream (closes it). */
    fun loadAll(stream: InputStream): List<Puzzle> =
        stream.use { loadAll(String(it.readBytes(), Charsets.UTF_8)) }

    /**
     * The bundled bank "Puzzles", via [resourceReader] (the JVM classpath by default).
     * Empty if the reader finds no such resource.
     */
    fun loadAll(resourceReader: (String) -> InputStream? = defaultReader()): List<Puzzle> =
        resourceReader("Puzzles")?.let { loadAll(it) } ?: emptyList()

    /** JVM/default reader: the classpath resource `<name>.json`. */
    fun defaultReader(): (String) -> InputStream? =
        { name -> PuzzleCatalog::class.java.classLoader?.getResourceAsStream("$name.json") }

    /** Picks a puzzle of tier [at] from [from], preferring ids NOT in [excluding], snapping to the
     *  nearest available tier, and picking randomly within. */
    fun puzzle(at: Int, excluding: List<String>, from: List<Puzzle>): Puzzle? {
        if (from.isEmpty()) return null
        val fresh = from.filter { it.id !in excluding }
        // Once every puzzle is excluded, fall back to the full list, so a non-empty input always
        // yields a puzzle.
        val chosen = if (fresh.isNotEmpty()) fresh else from
        val tiers = chosen.map { it.tier }.toSet()
        // Clamp to the tiers present, e.g. tiers {1,3,7} with at=10 becomes 7.
        val wanted = at.coerceIn(tiers.minOrNull() ?: at, tiers.maxOrNull() ?: at)
        // Nearest existing tier, e.g. at=6 gives 7; ties go to the tier seen first in the list.
        val tier = tiers.minByOrNull { abs(it - wanted) } ?: wanted
        val pool = chosen.filter { it.tier == tier }
        return pool.randomOrNull()
    }
}
