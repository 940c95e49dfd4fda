/*
 * Each offset adds to the effective difficulty value in DifficultyDirector.tuning.
 */
package com.dramerel.flowguard

/** 对手意愿：其 offset 叠加到难度计算中。 */
enum class OpponentIntent(val title: String, val offset: Double) {
    SAME_AGAIN("再战同级", 0.0),
    STEP_UP("挑战更强", 0.5),
    EASE_OFF("轻松一局", -0.5)
}
