package com.dramerel.app

import com.dramerel.boardkernel.GoPlayer
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.playai.AiLevel

/**
 * 可重开的对局配置（棋盘大小、人类执子颜色、提子目标、AI 档位、对手意图）。
 */
data class GameSetup(
    var boardSize: Int = 9,
    var humanColor: GoPlayer = GoPlayer.BLACK,
    var captureTarget: Int = 3,
    var level: AiLevel = AiLevel.LITTLE_HELPER,
    var intent: OpponentIntent = OpponentIntent.SAME_AGAIN,
)
