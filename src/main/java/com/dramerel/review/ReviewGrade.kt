/*
 * Five review grades, each with a display label and emoji.
 */
package com.dramerel.review

enum class ReviewGrade(val label: String, val emoji: String) {
    BRILLIANT("妙手", "🌟"),
    GOOD("好棋", "✅"),
    SMALL("小失误", "🤔"),
    MISTAKE("失误", "⚠️"),
    BLUNDER("大失误", "💥"),
    ;
}
