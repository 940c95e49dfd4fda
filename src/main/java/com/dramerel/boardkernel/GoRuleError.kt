package com.dramerel.boardkernel

/** 行棋非法原因。 */
sealed class GoRuleError : Exception() {

    /** 坐标越出棋盘边界。 */
    object OutOfBounds : GoRuleError()

    /** 交叉点已有棋子。 */
    object Occupied : GoRuleError()

    /** 自填禁手。 */
    object Suicide : GoRuleError()

    /** 直接提回禁手。 */
    object Ko : GoRuleError()

    /** 非本方执子轮次。 */
    object NotYourTurn : GoRuleError()
}
