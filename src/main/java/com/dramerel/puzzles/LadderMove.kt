package com.dramerel.puzzles

/** 阶梯反馈：升级为 UP，降级为 DOWN，各带一句提示文字。 */
enum class LadderMove(val toast: String) {
    /**
     * UP carries the promotion toast and DOWN the easier-puzzle toast.
     */
    UP("题目升级啦！你变强了 🔺"),
    DOWN("帮你调简单一点，稳住就能赢 💪"),
}
