/*
 * Turns a GTP move into a coach suggestion line, and into spaced characters for speech.
 */
package com.dramerel.coachkit

/**
 * 名称转口语。纯函数、可单测：
 * GTP 逐字拆读（"D4"→"D 4"），不用角落/星位等术语。
 */
object CoachPhrases {
    fun suggest(gtp: String): String = "教练支招：试试下在 $gtp！"
    fun speakable(gtp: String): String = gtp.toCharArray().joinToString(" ")
}
