package com.dramerel.boardkernel

import kotlinx.serialization.Serializable

/**
 * 棋盘交叉点坐标。
 *
 * @property x 列
 * @property y 行
 */
@Serializable
data class GoPoint(val x: Int, val y: Int)
