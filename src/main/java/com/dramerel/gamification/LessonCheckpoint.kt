package com.dramerel.gamification

/**
 * Resumable progress INSIDE a single lesson. [stepIndex] is the step the child had reached (0-based);
 * [wrongAttempts] carries their in-lesson error count. The checkpoint is cleared when the lesson
 * is completed and awarded a star.
 */
data class LessonCheckpoint(val stepIndex: Int, val wrongAttempts: Int)
