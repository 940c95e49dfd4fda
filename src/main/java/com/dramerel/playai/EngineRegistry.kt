package com.dramerel.playai

/**
 * 按档位选择 AI 引擎，并给出各档的搜索访问数 visits。
 */
data class EngineRegistry(
    val remoteURL: String? = null,
    /** 对 visits(level) 的基础值做变换 */
    val visitsTransform: ((AiLevel, Int) -> Int)? = null,
    /** 若提供，所有档位的引擎都由它创建 */
    val customEngineFactory: ((AiLevel) -> AiEnginePort)? = null,
) {
    /** 引擎选址：customEngineFactory > L1 用 SimpleBot > 有 remoteURL 用远端引擎 > SimpleBot */
    fun engine(level: AiLevel): AiEnginePort {
        // A factory overrides everything, including the offline rule for LITTLE_HELPER.
        customEngineFactory?.let { return it(level) }
        // L1 恒用本机 SimpleBot
        if (level == AiLevel.LITTLE_HELPER) return SimpleBot()
        // 其他档：有 remoteURL 走远端引擎，否则 SimpleBot
        return remoteURL?.let { RemoteKataGoEngine(it) } ?: SimpleBot()
    }

    /** L1=0 L2=1 L3=16 L4=128 L5=800，再经 visitsTransform 变换 */
    fun visits(level: AiLevel): Int {
        // The base values grow with level: 0, 1, 16, 128, 800. LITTLE_HELPER gets 0 because
        // SimpleBot is its engine.
        val base = when (level) {
            AiLevel.LITTLE_HELPER -> 0
            AiLevel.KATA_EASY -> 1
            AiLevel.KATA_MEDIUM -> 16
            AiLevel.KATA_STRONG -> 128
            AiLevel.KATA_MASTER -> 800
        }
        // A transform may return any value; for example (level, b) -> b / 2 turns 800 into 400.
        return visitsTransform?.invoke(level, base) ?: base
    }
}
