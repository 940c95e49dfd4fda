/*
 * Checks RankStore's point rules, tier thresholds and persistence on a shared in-memory store. A
 * second store built on the same map reads back points, wins and losses. Worked values: a win at
 * KATA_MEDIUM is 30, at LITTLE_HELPER 10, at KATA_MASTER 50, and a loss costs 2.
 */
package com.dramerel.rankchallenge

import com.dramerel.kvstore.InMemoryKeyValueStore
import com.dramerel.playai.AiLevel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RankStoreTest {
    @Test
    fun `wins climb the tiers by level, losses cost two points down to zero, all kept in the store`() {
        val kv = InMemoryKeyValueStore()
        val rank = RankStore(kv)
        rank.record(false, AiLevel.KATA_MASTER)
        // A loss at zero points stays at zero, but it still counts as a loss: the reload below
        // shows 2.
        assertEquals(0, rank.points.value)
        rank.record(true, AiLevel.KATA_MEDIUM) // 30
        assertEquals("10级", rank.tier.name)
        assertEquals("5级", rank.nextTier!!.name)
        // 10级 starts at exactly 30, so progress is 0.0.
        assertEquals(0.0, rank.progressToNext)
        rank.record(true, AiLevel.LITTLE_HELPER) // 40
        rank.record(false, AiLevel.LITTLE_HELPER) // 38
        // At 38 points, 8 of the 50 needed to reach 5级 are done.
        assertEquals(8.0 / 50, rank.progressToNext)
        val again = RankStore(kv)
        assertEquals(listOf(38, 2, 2), listOf(again.points.value, again.wins.value, again.losses.value))
        repeat(12) { again.record(true, AiLevel.KATA_MASTER) } // 38 + 600
        assertEquals("三段", again.tier.name)
        assertNull(again.nextTier)
        // With no tier above 三段, progress is reported as 1.0.
        assertEquals(1.0, again.progressToNext)
    }
}
