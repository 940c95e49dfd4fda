package com.dramerel.sharecard

/** 分享卡触发类型。 */
public enum class ShareCardKind {
    /** 第一局胜利（首胜仪式）。 */
    FIRST_WIN,
    /** 连胜 N 局。 */
    STREAK_WIN,
    /** 连续学棋 N 天。 */
    STUDY_STREAK,
    /** 收集 N 颗星星。 */
    STAR_MILESTONE,
}
