/*
 * Supplies encouragement phrases for wrong, correct, lost and won moments, rotating through each
 * list via next with one cursor shared by all four.
 */
package com.dramerel.cheerkit

/**
 * 文案库：按情绪分类。
 */
object CheerCopy {
    val wrong = listOf(
        "差一点点！再数数气",
        "没关系，大师也是错出来的",
        "再试一次，你离答案很近啦",
        "深呼吸，仔细看看哪里有气",
        "嗯～换个方向再看看？",
        "棋灵兽相信你，再来！",
    )

    val correct = listOf(
        "太棒了！",
        "漂亮的一手！",
        "就是这样下！",
        "哇，你找到了！",
        "大师风范！",
        "棋灵兽给你点赞！",
    )

    val lose = listOf(
        "这局学到的招，下一局就是你的武器！",
        "输棋是涨棋最快的时候，复盘看看～",
        "已经很接近了，再来一局！",
        "大师们都是输过几百局才变强的",
        "棋灵兽偷偷记下了对手的招数哦",
    )

    val win = listOf(
        "赢得漂亮！去复盘巩固一下？",
        "棋灵兽为你欢呼！",
        "这局下得有大师的影子！",
    )

    /** 各文案列表共用的轮换游标。 */
    private var idx = 0

    /**
     * Advances the cursor before reading, so the first call returns element 1, and idx 4 on the
     * five lose lines wraps to 0; an empty list leaves the cursor unchanged.
     */
    fun next(list: List<String>): String {
        if (list.isEmpty()) return ""
        idx = (idx + 1) % list.size
        return list[idx]
    }

    fun wrongText(): String = next(wrong)
    fun correctText(): String = next(correct)
    fun loseText(): String = next(lose)
    fun winText(): String = next(win)
}
