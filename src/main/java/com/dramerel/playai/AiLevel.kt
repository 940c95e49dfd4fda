/*
 * Five AI levels numbered 1–5 by declaration order (ordinal + 1), so reordering entries renumbers
 * them; fromOrdinalValue maps unmatched numbers such as 0 or 6 to LITTLE_HELPER.
 */
package com.dramerel.playai

/**
 * AI 难度档位；对外编号为 1…5（ordinal + 1）。
 */
@Suppress("unused")
enum class AiLevel(val title: String) {
    LITTLE_HELPER("棋灵小伙伴（离线）"),
    KATA_EASY("山谷小狐（很温柔）"),
    KATA_MEDIUM("溪流灵鹿"),
    KATA_STRONG("云顶灵鹤"),
    KATA_MASTER("昊昊大师（全力）"),
    ;

    companion object {
        /** 按 1…5 编号取档，无匹配时回落 LITTLE_HELPER */
        fun fromOrdinalValue(v: Int): AiLevel = entries.firstOrNull { it.ordinal + 1 == v } ?: LITTLE_HELPER
    }
}
