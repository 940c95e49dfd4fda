package com.dramerel.curriculum

/** Recognised [LessonStep.kind] values; unknown kinds never match. */
enum class LessonStepKind(val raw: String) {
    SELECT_POINTS("selectPoints"),
    PLAY_MOVE("playMove");

    companion object {
        /**
         * Matching is exact and case-sensitive; an unrecognised kind returns null rather than
         * throwing.
         */
        fun from(raw: String): LessonStepKind? =
            entries.firstOrNull { it.raw == raw }
    }
}
