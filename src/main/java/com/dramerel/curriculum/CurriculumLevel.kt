/*
 * One curriculum level decoded from JSON: id, titles and lesson list.
 */
package com.dramerel.curriculum

import kotlinx.serialization.Serializable

@Serializable
data class CurriculumLevel(
    val id: String,
    val title: String,
    val subtitle: String,
    val lessons: List<Lesson>,
)
