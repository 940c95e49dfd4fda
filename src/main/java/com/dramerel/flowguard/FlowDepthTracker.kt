/*
 * Measures the longest stretch of focused play per calendar day, using the timestamps of focus
 * events as heartbeats. begin opens a segment, and heartbeat either extends it or, after a gap
 * longer than idleThresholdMillis, closes it and starts a new one. end closes the open segment.
 * Each close updates the day's best, both in memory and in the store, and rollDayIfNeeded resets
 * that best whenever the stored day differs from today.
 */
package com.dramerel.flowguard

import com.dramerel.kvstore.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 心流真时深度。
 * 思路：以焦点事件为心跳；相邻两下间隔 ≤ idleThreshold 视为"还在想"，
 * 将该段并入当前专注段；超过阈值就把上一段封口入账。停走的时间不被计入。
 * 只保留当日峰值（最长一段），换日时清零。
 */
class FlowDepthTracker(private val kv: KeyValueStore) {

    /** 两次事件最大合法间隔（毫秒）。默认 90 秒。 */
    var idleThresholdMillis: Long = 90_000L

    private val dayKey = "haohao.flow.depthDay.v1"
    private val bestKey = "haohao.flow.depthBest.v1"
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** 今天最长专注段（秒）。 */
    private val _todayBestSeconds = MutableStateFlow(0)
    val todayBestSeconds: StateFlow<Int> = _todayBestSeconds

    var segmentStart: Long? = null
        private set
    var lastBeat: Long? = null
        private set

    init {
        // 仅当记录的日期是今天时才载入当日最佳。
        val savedDay = kv.getString(dayKey)
        val today = fmt.format(Date())
        // Without a matching saved day the best stays 0; the stored day itself is rewritten only
        // by rollDayIfNeeded.
        if (savedDay == today) {
            _todayBestSeconds.value = kv.getInt(bestKey).coerceAtLeast(0)
        }
    }

    private fun now(): Long = System.currentTimeMillis()

    /** 第一下心跳：开一段。 */
    fun begin(now: Long = now()) {
        rollDayIfNeeded()
        // A repeated begin while a segment is open is ignored.
        if (segmentStart == null) { segmentStart = now; lastBeat = now }
    }

    /** 聚焦事件：更新心跳；超阈即封口并新段。 */
    fun heartbeat(now: Long = now()) {
        rollDayIfNeeded()
        // Heartbeats before begin or after end are dropped.
        if (segmentStart == null) return
        val last = lastBeat
        if (last != null && now - last > idleThresholdMillis) {
            // The old segment ends at its last beat, so the idle gap is not counted: beats at 0 s,
            // 60 s and then 200 s close a 60-second segment and start a new one at 200 s.
            closeSegment(now = last)
            segmentStart = now
        }
        lastBeat = now
    }

    /** 收口当前段，不再接心跳。 */
    fun end(now: Long = now()) {
        val last = lastBeat
        if (last != null) {
            // Counts at most one threshold past the last beat as still thinking.
            closeSegment(now = min(now, last + idleThresholdMillis))
            segmentStart = null; lastBeat = null
        }
    }

    /** 当前段累计秒数。 */
    fun currentSegmentSeconds(now: Long = now()): Int {
        val s = segmentStart ?: return 0
        val last = lastBeat ?: return 0
        // Measured up to the last beat, not up to now, so time since the last event shows only
        // once another beat arrives.
        return max(0, ((min(now, last) - s) / 1000L).toInt())
    }

    private fun closeSegment(now: Long) {
        val s = segmentStart ?: return
        val seconds = max(0L, (now - s) / 1000L).toInt()
        if (seconds > _todayBestSeconds.value) {
            _todayBestSeconds.value = seconds
            kv.putInt(bestKey, seconds)
        }
    }

    private fun rollDayIfNeeded() {
        val today = fmt.format(Date())
        val savedDay = kv.getString(dayKey)
        if (savedDay != today) {
            kv.putString(dayKey, today)
            _todayBestSeconds.value = 0
            kv.putInt(bestKey, 0)
        }
    }

    companion object {
        /** 把秒数格式化成可读字符串："47 秒" / "2 分钟" / "1 小时 3 分"。 */
        fun readable(seconds: Int): String = when {
            seconds < 60 -> "$seconds 秒"
            else -> {
                val m = seconds / 60
                if (m < 60) "$m 分钟" else "${m / 60} 小时 ${m % 60} 分"
            }
        }
    }
}
