/*
 * Holds one coach tip: an emoji shown beside its text.
 */
package com.dramerel.coachkit

data class CoachTip(val emoji: String, val text: String)
