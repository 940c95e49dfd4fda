package com.dramerel.app

import com.dramerel.kvstore.KeyValueStore
import java.util.prefs.Preferences

/** Durable [KeyValueStore] backed by JVM Preferences. Doubles and strings are stored with a type prefix. */
class PreferencesKeyValueStore(nodeName: String = "haohao.master") : KeyValueStore {
    /**
     * The Preferences node is user-scoped and persists across runs under the given node name.
     */
    private val node = Preferences.userRoot().node(nodeName)
    override fun putInt(key: String, value: Int) = node.putInt(key, value)
    override fun getInt(key: String, default: Int) = node.getInt(key, default)
    override fun putLong(key: String, value: Long) = node.putLong(key, value)
    override fun getLong(key: String, default: Long) = node.getLong(key, default)
    /**
     * Stored as text with a "d:" prefix, e.g. 2.5 becomes "d:2.5".
     */
    override fun putDouble(key: String, value: Double) = node.put(key, "d:$value")
    override fun getDouble(key: String, default: Double): Double =
        node.get(key, null)?.removePrefix("d:")?.toDoubleOrNull() ?: default
    override fun putString(key: String, value: String) = node.put(key, "s:$value")
    override fun getString(key: String, default: String): String =
        node.get(key, null)?.removePrefix("s:") ?: default
    override fun putBool(key: String, value: Boolean) = node.putBoolean(key, value)
    override fun getBool(key: String, default: Boolean) = node.getBoolean(key, default)
}
