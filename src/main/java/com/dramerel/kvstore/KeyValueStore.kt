/*
 * Pairs a put and a get for each of Int, Long, Double, String and Boolean; when the caller omits
 * the default, the getters fall back to 0, 0L, 0.0, an empty string or false.
 */
package com.dramerel.kvstore

/**
 * 键值存储；各 get 方法在键不存在时返回默认值。
 */
interface KeyValueStore {
    fun putInt(key: String, value: Int)
    fun getInt(key: String, default: Int = 0): Int

    fun putLong(key: String, value: Long)
    fun getLong(key: String, default: Long = 0L): Long

    fun putDouble(key: String, value: Double)
    fun getDouble(key: String, default: Double = 0.0): Double

    fun putString(key: String, value: String)
    fun getString(key: String, default: String = ""): String

    fun putBool(key: String, value: Boolean)
    fun getBool(key: String, default: Boolean = false): Boolean
}
