/*
 * When the game screen's effect is disposed, this ends flow-depth tracking and the rest-reminder
 * session, then returns the gate to idle.
 */
package com.dramerel.app

import androidx.compose.runtime.DisposableEffectResult

private class GameScreenDisposable : DisposableEffectResult {
        override fun dispose() {
            AppServices.flowDepth.end()
            AppServices.restReminder.sessionEnded()  // 离开棋局 会话结束

            AppServices.gate.exitToIdle()
        }
    }
