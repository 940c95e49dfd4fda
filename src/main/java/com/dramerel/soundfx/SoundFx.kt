/*
 * Maps each effect to the base name SoundFxPlayer loads as audio/<resName>.wav.
 */
package com.dramerel.soundfx

/** Sound effects enum. */
enum class SoundFx(val resName: String) {
    CORRECT("sfx_correct"),
    WRONG("sfx_wrong"),
    CAPTURE("sfx_capture"),
    WIN("sfx_win"),
    STAR("sfx_star")
}
