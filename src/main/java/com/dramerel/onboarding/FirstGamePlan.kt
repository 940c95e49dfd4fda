/*
 * Fixed script for a player's first game: a 5-line board won by capturing one white stone, the
 * offline LITTLE_HELPER level, idle timings that allow up to three automatic hints, and the
 * narration strings shown or spoken around it. Everything is constant, so there is no state or
 * call order.
 */
package com.dramerel.onboarding

import com.dramerel.playai.AiLevel

/**
 * 新手第一局的固定剧本：棋盘大小、胜利条件、AI 档位、提示时机与旁白文案。
 */
object FirstGamePlan {
    /** 第一局固定 5 路 */
    const val BOARD_SIZE = 5
    /** 吃掉几颗白棋即获胜 */
    const val CAPTURE_GOAL = 1

    /** 第一局固定使用离线的 L1 档 */
    val level: AiLevel = AiLevel.LITTLE_HELPER

    // ── 卡住时的自动提示 ──
    /** 开局自动提示次数上限 */
    const val MAX_AUTO_HINTS = 3
    /** 第一手无操作 9s 后触发引导 */
    const val FIRST_HAND_IDLE_MS = 9_000L
    /** 后续手无操作 6s 后触发提示 */
    const val NEXT_HAND_IDLE_MS = 6_000L
    /** 提示显示多久后自动消退 */
    const val HINT_SHOW_MS = 8_000L

    // ── 旁白文案 ──
    val introLines: List<String> = listOf(
        "欢迎来到昊昊大师！这里教你下围棋。",
        "你是黑棋，先吃掉一颗白棋，就赢啦！",
        "不会下也没关系，小棋灵会悄悄帮你。",
    )
    const val INTRO_START_LABEL = "开始第一盘棋！"
    const val INTRO_SKIP_LABEL = "跳过引导"
    const val SHIELD_OPENING_LINE = "第一盘棋开始！你是黑棋，先吃掉一颗白棋就赢。大胆下吧！"
    /** 小棋灵提示的朗读前缀 */
    const val HINT_SPOKEN_PREFIX = "小棋灵支招：试试下在"
    /**
     * Same wording as HINT_SPOKEN_PREFIX plus a leading sparkle for display; both share
     * HINT_SUFFIX.
     */
    const val HINT_TEXT_PREFIX = "✨ 小棋灵支招：试试下在"
    const val HINT_SUFFIX = "！"
    const val RETRY_LABEL = "再试一次！"
    /** 第一局输掉后的"再试一次"文案 */
    const val RETRY_LOSE_LINE = "差一点点！再试一次，你一定能吃到白棋！"
}
