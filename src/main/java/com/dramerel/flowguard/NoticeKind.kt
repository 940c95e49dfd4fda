package com.dramerel.flowguard

/** 被缓冲的通知种类。 */
enum class NoticeKind {
    /** 休息提醒 */
    REST,
    /** 亲子作品已就绪 */
    PARENT,
    /** 通用提醒 */
    GENERIC,
}
