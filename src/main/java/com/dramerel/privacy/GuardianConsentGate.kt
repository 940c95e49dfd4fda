/*
 * Consent counts only while the granted flag is set and the stored version is at least the current
 * policy version. needsReconfirm flags a grant that was recorded under an older version, grant
 * stamps the current version, and revoke clears both values.
 */
package com.dramerel.privacy

import com.dramerel.kvstore.KeyValueStore

/**
 * 监护人同意门禁。
 *
 * 同意状态与所同意的政策版本保存在 [KeyValueStore] 中；
 * 政策版本提升后，之前的同意失效，需要监护人重新确认。
 */
class GuardianConsentGate(private val kv: KeyValueStore) {

    private companion object {
        const val KEY_GRANTED = "privacy.consent.granted"
        const val KEY_VERSION = "privacy.consent.version"
    }

    val isGranted: Boolean get() =
        kv.getBool(KEY_GRANTED, false) &&
            kv.getInt(KEY_VERSION, 0) >= PrivacyPolicy.VERSION

    val needsReconfirm: Boolean get() =
        kv.getBool(KEY_GRANTED, false) && !isGranted

    fun grant() {
        kv.putBool(KEY_GRANTED, true)
        kv.putInt(KEY_VERSION, PrivacyPolicy.VERSION)
    }

    fun revoke() {
        kv.putBool(KEY_GRANTED, false)
        kv.putInt(KEY_VERSION, 0)
    }
}
