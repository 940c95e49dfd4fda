/*
 * Holds a decoded lesson: id, title, story text and its list of steps.
 */
package com.dramerel.curriculum

import kotlinx.serialization.Serializable

@Serializable
data class Lesson(
    val id: String,
    val title: String,
    val story: String,
    val steps: List<LessonStep>,
)
