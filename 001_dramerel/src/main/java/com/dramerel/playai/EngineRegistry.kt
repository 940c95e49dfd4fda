package com.dramerel.playai

/**
 * Engine selection + strength mapping. [visitsTransform] lets callers adjust
 * the visit budget per level.
 */
data class EngineRegistry(
    val remoteURL: String? = null,
    val visitsTransform: ((AiLevel, Int) -> Int)? = null,
) {
    fun engine(level: AiLevel): AiEnginePort {
        if (level == AiLevel.LITTLE_HELPER) return SimpleBot()
        // Without a remote URL, every level falls back to the local bot.
        val base = remoteURL ?: return SimpleBot()
        return RemoteKataGoEngine(base)
    }

    fun visits(level: AiLevel): Int {
        val base = when (level) {
            AiLevel.LITTLE_HELPER -> 0
            AiLevel.KATA_EASY -> 1
            AiLevel.KATA_MEDIUM -> 16
            AiLevel.KATA_STRONG -> 128
            AiLevel.KATA_MASTER -> 800
        }
        // The transform gets the base budget, e.g. (KATA_MEDIUM, 16), and its result replaces it;
        // with no transform the base is used.
        return visitsTransform?.invoke(level, base) ?: base
    }
}
