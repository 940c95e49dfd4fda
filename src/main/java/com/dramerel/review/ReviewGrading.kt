/*
 * Derives a turn's grade from its point loss, falling back to played versus best score when the
 * loss is absent.
 */
package com.dramerel.review

import java.util.Locale

val ReviewTurn.grade: ReviewGrade
    get() {
        val pts = lossPoints ?: run {
            val ps = playedScore ?: return ReviewGrade.BLUNDER
            val bs = bestScore ?: return ReviewGrade.BLUNDER
            // Scores within half a point pass, e.g. 9.6 against 10.0; otherwise, or if either
            // score is missing, the turn is a BLUNDER.
            if (ps >= bs - 0.5) return ReviewGrade.GOOD
            return ReviewGrade.BLUNDER
        }
        val best = best
        // 妙手：损失极小（不足0.05目）且与AI最优走法坐标一致
        if (pts < 0.05 && best != null &&
            best.uppercase(Locale.ROOT) == played.uppercase(Locale.ROOT)
        ) return ReviewGrade.BRILLIANT
        // Bounds are exclusive: a loss of exactly 3.0 is a MISTAKE.
        return when {
            pts < 1.0 -> ReviewGrade.GOOD
            pts < 3.0 -> ReviewGrade.SMALL
            pts < 8.0 -> ReviewGrade.MISTAKE
            else -> ReviewGrade.BLUNDER
        }
    }
