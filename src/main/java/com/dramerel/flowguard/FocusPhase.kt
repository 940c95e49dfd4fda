package com.dramerel.flowguard

/** 专注阶段状态机。 */
enum class FocusPhase {
    /** 非专注场景（首页、入门页、底部导航其它页等） */
    IDLE,
    /** 对弈中 / 关卡答题中：提醒只入缓冲 */
    IN_GAME,
    /** 胜负页 / 等级提升 / 静置页 / 详情覆盖 —— 可放行 */
    SETTLEMENT,
}
