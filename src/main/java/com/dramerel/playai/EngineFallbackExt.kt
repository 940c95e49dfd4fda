/*
 * Copies an EngineRegistry, keeping its remote URL and visits transform, with a factory that asks
 * the original registry for each engine and wraps non-LITTLE_HELPER engines in FallbackEngine
 * unless already wrapped.
 */
package com.dramerel.playai

/**
 * [EngineRegistry] 的降级包装：除 LITTLE_HELPER 外的档位，主引擎出网络错误时改用 [fallback]。
 * 档位路由与 visits 变换保持不变。
 */
fun EngineRegistry.withFallback(
    fallback: AiEnginePort = SimpleBot(),
    onFallback: (Throwable) -> Unit = {},
): EngineRegistry {
    // Captured receiver; every engine the copy hands out comes from it.
    val origin = this
    return EngineRegistry(
        remoteURL = origin.remoteURL,
        visitsTransform = origin.visitsTransform,
        customEngineFactory = { level ->
            when {
                // LITTLE_HELPER 本就离线，无需降级包装
                level == AiLevel.LITTLE_HELPER -> origin.engine(level)
                // 已是 FallbackEngine 则原样返回，避免重复包裹
                else -> origin.engine(level).let { if (it is FallbackEngine) it else FallbackEngine(it, fallback, onFallback) }
            }
        },
    )
}
