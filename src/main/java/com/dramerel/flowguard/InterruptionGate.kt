/*
 * Tracks the focus phase and collects notices. submit always appends a notice to the pending list
 * and reports whether it may show now, which is false only during IN_GAME. takePending hands over
 * the list and clears it.
 */
package com.dramerel.flowguard

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 中央调度：状态机 + pending 队列。
 */
class InterruptionGate {
    private val _phase = MutableStateFlow(FocusPhase.IDLE)
    val phase: StateFlow<FocusPhase> = _phase

    private val _pending = MutableStateFlow<List<PendingNotice>>(emptyList())
    val pending: StateFlow<List<PendingNotice>> = _pending

    /** 进入对弈 / 答题中：之后提交的通知只缓冲。 */
    fun enterGame() { _phase.value = FocusPhase.IN_GAME }

    /** 胜负结算 / 静置页：放开，缓冲由外部读取。 */
    fun enterSettlement() {
        // Calls made from IDLE or SETTLEMENT leave the phase unchanged.
        if (_phase.value != FocusPhase.IN_GAME) return  // 只有在对局中才进入"结算"
        _phase.value = FocusPhase.SETTLEMENT
    }

    /** 离开沉浸：回到默认态。 */
    fun exitToIdle() { _phase.value = FocusPhase.IDLE }

    /**
     * 提交通知。通知总会加入缓冲队列。
     *
     * @return `true` → 可立即显示；`false` → 对局中，仅缓冲。
     */
    fun submit(notice: PendingNotice): Boolean {
        val inGame = _phase.value == FocusPhase.IN_GAME
        _pending.value = _pending.value + notice
        // Returns true in both IDLE and SETTLEMENT; either way the notice stays queued until
        // takePending drains it.
        return !inGame
    }

    /**
     * 取走缓冲队列并清空。
     */
    fun takePending(): List<PendingNotice> {
        val list = _pending.value
        _pending.value = emptyList()
        return list
    }

    /** 当前是否有缓冲未处理。 */
    val hasPending: Boolean
        get() = _pending.value.isNotEmpty()
}
