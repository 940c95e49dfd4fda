package com.dramerel.flowguard

import com.dramerel.playai.AiLevel

/**
 * 自动调谐导出的对局建议：等级 + 算力。
 */
data class MatchTuning(val level: AiLevel, val visits: Int)
