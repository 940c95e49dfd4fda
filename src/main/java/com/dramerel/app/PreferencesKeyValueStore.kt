/*
 * Each put writes to one per-user Preferences node and then calls persist, so every write tries to
 * flush at once. Each getter reads from the same node and returns the caller's default when the
 * key is missing or cannot be parsed.
 */
package com.dramerel.app

import com.dramerel.kvstore.KeyValueStore
import java.util.prefs.Preferences

/**
 * 落盘的 KeyValueStore：用 JDK java.util.prefs.Preferences 持久化到本机。
 * int/long/boolean 直接用 Preferences 原生存取；double 与 string 以带类型前缀的字符串保存。
 */
class PreferencesKeyValueStore(nodeName: String = "haohao.master") : KeyValueStore {
    /**
     * Looked up once under the user root; node() creates the node if it does not exist yet.
     */
    private val node = Preferences.userRoot().node(nodeName)

    private fun persist() {
        // Any flush exception is swallowed, so a put never reports a storage failure to its
        // caller.
        runCatching {
            node.flush()
        } // 刷新到后端存储；失败时忽略
    }

    override fun putInt(
        key: String,
        value: Int,
    ) {
        node.putInt(key, value)
        persist()
    }

    override fun getInt(
        key: String,
        default: Int,
    ): Int = node.getInt(key, default)

    override fun putLong(
        key: String,
        value: Long,
    ) {
        node.putLong(key, value)
        persist()
    }

    override fun getLong(
        key: String,
        default: Long,
    ): Long = node.getLong(key, default)

    override fun putDouble(
        key: String,
        value: Double,
    ) {
        node.put(key, "d:$value")
        persist()
    }

    override fun getDouble(
        key: String,
        default: Double,
    ): Double {
        val raw = node.get(key, null) ?: return default
        // A value without the tag, such as "2.5", still parses. Text like "s:2.5" fails to parse
        // and yields default.
        return raw.removePrefix("d:").toDoubleOrNull() ?: default
    }

    override fun putString(
        key: String,
        value: String,
    ) {
        // 一律加 s: 前缀编码，读取时只去掉一次前缀，原值无损。
        node.put(key, "s:$value")
        persist()
    }

    override fun getString(
        key: String,
        default: String,
    ): String {
        val raw = node.get(key, null) ?: return default
        // The tag is not checked: after putDouble(k, 1.5), this returns "d:1.5" rather than
        // default.
        return raw.removePrefix("s:")
    }

    override fun putBool(
        key: String,
        value: Boolean,
    ) {
        node.putBoolean(key, value)
        persist()
    }

    override fun getBool(
        key: String,
        default: Boolean,
    ): Boolean = node.getBoolean(key, default)
}
