/*
 * Persists onboarding flags in KeyValueStore: the intro version seen and a first-win shield
 * opt-out, which shieldWanted combines with a zero win count.
 */
package com.dramerel.onboarding

import com.dramerel.kvstore.KeyValueStore

/** 新手引导的持久状态（存于 KeyValueStore）。 */
class OnboardingStore(private val kv: KeyValueStore) {
    private val introKey = "haohao.onboarding.intro.v1"
    private val shieldOptOutKey = "haohao.onboarding.shieldOptOut.v1"

    /** 0=未见；1=已见 */
    fun introVersion(): Int = kv.getInt(introKey)
    /**
     * Writes INTRO_VERSION (1), not a bare flag.
     */
    fun markIntroShown() = kv.putInt(introKey, INTRO_VERSION)

    fun shieldOptedOut(): Boolean = kv.getBool(shieldOptOutKey)
    fun markShieldOptedOut() = kv.putBool(shieldOptOutKey, true)

    /** 首赢盾门禁：totalWins==0 且未退出 ⇒ true。 */
    fun shieldWanted(totalWins: Int): Boolean = totalWins == 0 && !shieldOptedOut()

    companion object { const val INTRO_VERSION: Int = 1 }
}
