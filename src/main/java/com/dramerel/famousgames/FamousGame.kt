package com.dramerel.famousgames

import kotlinx.serialization.Serializable

/**
 * 知名棋手棋谱（宝典）专用 JSON 格式。
 *
 * 在着手之外，还带有棋手、标题、解说等展示字段。
 */
@Serializable
data class FamousGame(
    val id: String,                 // 唯一 id
    val title: String,              // 棋谱标题
    val year: String,               // 年份，仅用于展示
    val players: String,            // 棋手名，仅用于展示
    val story: String,              // 棋局背景与解说
    val boardSize: Int,
    val setupBlack: List<String>,   // 预置黑子坐标
    val setupWhite: List<String>,   // 预置白子坐标
    val moves: List<FamousMove>,    // 完整着法
    val epilogue: String,           // 终局点评
)
