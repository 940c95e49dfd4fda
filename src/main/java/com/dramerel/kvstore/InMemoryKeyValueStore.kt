/*
 * Keeps values in a process-local HashMap keyed by string; each typed put stores the boxed value,
 * and each typed get reads it back through one generic helper that falls back to the caller's
 * default.
 */
package com.dramerel.kvstore

import java.util.HashMap

class InMemoryKeyValueStore : KeyValueStore {
    /**
     * All types share this one map, so a key holds one value: putInt followed by putString on the
     * same key replaces the Int.
     */
    private val map = HashMap<String, Any>()

    /**
     * Returns the stored value when the key is present, otherwise the default; the cast to T is
     * unchecked because the map holds Any.
     */
    private fun <T : Any> get(key: String, default: T): T {
        @Suppress("UNCHECKED_CAST")
        return (map[key] ?: default) as T
    }
    override fun putInt(key: String, value: Int) { map[key] = value }
    override fun getInt(key: String, default: Int): Int = get(key, default)

    override fun putLong(key: String, value: Long) { map[key] = value }
    override fun getLong(key: String, default: Long): Long = get(key, default)

    override fun putDouble(key: String, value: Double) { map[key] = value }
    override fun getDouble(key: String, default: Double): Double = get(key, default)

    override fun putString(key: String, value: String) { map[key] = value }
    override fun getString(key: String, default: String): String = get(key, default)

    override fun putBool(key: String, value: Boolean) { map[key] = value }
    override fun getBool(key: String, default: Boolean): Boolean = get(key, default)
}
