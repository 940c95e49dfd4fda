/*
 * Decides after each finished game or passed lesson whether a share card is earned, and keeps its
 * state in the key-value store so each milestone fires once. Each game appends W or L to a capped
 * journal, and the run of W at its end gives the win streak. Reached milestone keys live in one
 * comma-separated string. Star tiers use a stored highest-announced value instead. Each call
 * returns at most one card.
 */
package com.dramerel.sharecard

import com.dramerel.kvstore.KeyValueStore

/**
 * 分享卡片发动机。
 *
 * 判定"值得晒"的荣誉瞬间，返回 [ShareCardData]（null = 本次不触发），同时持久化对局序列 /
 * 达成记录 / 已通知的星星档位。
 */
public class ShareCardEngine(private val kv: KeyValueStore) {

    private val gamesKey = "haohao.sharecard.games.v1"      // 历史对局序列 "WLW..."（旧→新）
    private val achievedKey = "haohao.sharecard.achieved.v1" // 已触发的里程碑键（逗号分隔）
    private val starsCeilKey = "haohao.sharecard.starsCeil.v1" // 已通知过的最高星星档位

    /**
     * With 12 results kept, currentStreak never exceeds 12, which still leaves room for the 10-win
     * milestone.
     */
    private val maxJournal = 12

    /** 一盘棋结束后调用，返回本次触发的分享卡。 */
    public fun onGameEnded(win: Boolean, totalWinsAfter: Int): ShareCardData? {
        // The result is recorded before any check, so a loss puts a trailing L in the journal and
        // the next streak restarts from 0.
        pushGame(win)
        if (!win) return null

        // This uses the caller's win total, not the journal. When it fires, the streak check is
        // skipped for this game.
        if (totalWinsAfter == 1 && !achieved("first_win")) {
            markAchieved("first_win")
            return ShareCardData(
                ShareCardKind.FIRST_WIN,
                sealChar = "勝",
                headline = "第一局胜利",
                heroValue = 1,
                heroUnit = "战胜棋灵兽",
                subline = "黑白世界里，从此多了一个小棋手",
                lessonTitle = null,
            )
        }

        val streak = currentStreak()
        // Only exact streaks of 3, 5 or 10 qualify, so a streak of 4 returns null. Each streak key
        // is marked once, so a second run of 3 wins later yields no card.
        if (streak in STREAK_WIN_MILESTONES) {
            val key = "streak_win_$streak"
            if (!achieved(key)) {
                markAchieved(key)
                return ShareCardData(
                    ShareCardKind.STREAK_WIN,
                    sealChar = "連",
                    headline = "连胜 $streak 局",
                    heroValue = streak,
                    heroUnit = "局连胜",
                    subline = "越战越勇，棋力正在悄悄长大",
                    lessonTitle = null,
                )
            }
        }
        return null
    }

    /**
     * 一节课通过后调用，返回本次触发的分享卡。
     *
     * 触发优先级：学棋坚持里程碑 > 收集星星里程碑。
     */
    public fun onLessonCompleted(
        lessonTitle: String?,
        totalStarsAfter: Int,
        activeStreakAfter: Int,
    ): ShareCardData? {
        val dayKey = "study_streak_$activeStreakAfter"
        // The study card takes precedence. When it fires, the star ceiling is left unchanged, so
        // an earned star tier is still announced on a later lesson.
        if (activeStreakAfter in STUDY_STREAK_MILESTONES && !achieved(dayKey)) {
            markAchieved(dayKey)
            return ShareCardData(
                ShareCardKind.STUDY_STREAK,
                sealChar = "恆",
                headline = "连续学棋 $activeStreakAfter 天",
                heroValue = activeStreakAfter,
                heroUnit = "天坚持",
                subline = "每天一小步，围棋大进步",
                lessonTitle = lessonTitle,
            )
        }

        // 星星里程碑：越过新的档位才通知。
        val ceil = kv.getInt(starsCeilKey)
        // This picks the smallest tier above the ceiling that the total reaches. For example, with
        // ceiling 10 and 65 stars, next is 30, and a later call then yields 60, one tier per call.
        val next = STAR_MILESTONES.firstOrNull { it > ceil && it <= totalStarsAfter }
        if (next != null) {
            kv.putInt(starsCeilKey, next)
            return ShareCardData(
                ShareCardKind.STAR_MILESTONE,
                sealChar = "星",
                headline = "集齐 $next 颗星星",
                heroValue = next,
                heroUnit = "颗星星",
                subline = lessonTitle?.let { "刚学会：$it" } ?: "闯关路上，星光越来越亮",
                lessonTitle = lessonTitle,
            )
        }
        return null
    }

    private fun pushGame(win: Boolean) {
        // Appending first and then keeping the last 12 characters drops the oldest result once the
        // journal is full.
        val seq = (readJournal() + (if (win) "W" else "L")).takeLast(maxJournal)
        kv.putString(gamesKey, seq)
    }

    /** 当前连胜局数（最近连续的胜利）。 */
    public fun currentStreak(): Int {
        var n = 0
        // This walks from the newest result back to the first L, so "WLWW" gives 2.
        for (c in readJournal().reversed()) {
            if (c == 'W') n++ else break
        }
        return n
    }

    private fun readJournal(): String = kv.getString(gamesKey)

    /**
     * Split entries are matched exactly, so "streak_win_3" does not match "streak_win_30". Keys
     * must not contain commas.
     */
    private fun achieved(key: String): Boolean = kv.getString(achievedKey).split(",").contains(key)

    private fun markAchieved(key: String) {
        val cur = kv.getString(achievedKey)
        // The blank check keeps the first entry from starting with a comma.
        kv.putString(achievedKey, if (cur.isBlank()) key else "$cur,$key")
    }

    /**
     * The lists are ascending, and the star lookup's firstOrNull relies on that to return the
     * lowest uncrossed tier.
     */
    public companion object {
        public val STREAK_WIN_MILESTONES: List<Int> = listOf(3, 5, 10)
        public val STUDY_STREAK_MILESTONES: List<Int> = listOf(3, 7, 14, 30)
        public val STAR_MILESTONES: List<Int> = listOf(10, 30, 60, 100)
    }
}
