/*
 * Speaks text by running an external speech process on one daemon worker thread. speak kills the
 * running process, then queues a task that keeps the new process in current, where stop can kill
 * it, until it exits; isSpeaking and the callbacks report start and end.
 */
package com.dramerel.narrator

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 语音播报：macOS 用系统 say 命令，其他平台用 PowerShell 的 System.Speech。
 * 同一时间只播一段，新的播报会打断旧的。
 */
class Narrator {
    /**
     * Turning this off blocks new text but does not stop speech already playing.
     */
    @Volatile
    var isEnabled = true

    var onSpeakStart: (() -> Unit)? = null
    var onSpeakEnd: (() -> Unit)? = null

    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking

    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "haohao-tts").apply { isDaemon = true }
        }
    private val current = AtomicReference<Process?>(null)

    private val isMac = System.getProperty("os.name").lowercase().contains("mac")
    /**
     * Lazy, so the voice list is queried at most once, on the worker thread during the first Mac
     * utterance.
     */
    private val macVoice: String? by lazy { if (isMac) detectMacChineseVoice() else null }

    fun speak(text: String) {
        if (!isEnabled || text.isBlank()) return
        // Only the running process is killed; tasks already queued still run afterwards.
        stop() // 后顶前
        val safe = text.replace("\n", "，")
        worker.execute {
            _isSpeaking.value = true
            onSpeakStart?.invoke()
            runCatching {
                val p = buildProcess(safe)
                current.set(p)
                p.waitFor()
            }
            // Reached even if building the process throws, since runCatching catches it, so state
            // is reset.
            current.set(null)
            _isSpeaking.value = false
            onSpeakEnd?.invoke()
        }
    }

    fun stop() {
        current.getAndSet(null)?.destroyForcibly()
        // Cleared at once; the worker clears it again and fires onSpeakEnd once the killed process
        // exits.
        _isSpeaking.value = false
    }

    /**
     * 平台分支：
     * - macOS → `say -v <中文语音> "文本"`，未找到中文语音时用 `say "文本"`
     * - 其他   → PowerShell 调用 System.Speech 的 SpeechSynthesizer 朗读
     */
    private fun buildProcess(text: String): Process = when {
        isMac -> {
            val cmd = macVoice?.let { listOf("say", "-v", it, text) } ?: listOf("say", text)
            ProcessBuilder(cmd)
                .redirectOutput(File("/dev/null"))
                .redirectError(File("/dev/null"))
                .start()
        }
        else -> {
            // PowerShell 把弯引号也当作单引号，一并转义
            val safe = text.replace(Regex("['\u2018\u2019\u201A\u201B]"), "''").replace("\r", " ").replace("\n", "，")
            // Inside a single-quoted PowerShell string a quote is doubled, e.g. it's becomes
            // 'it''s'; ${'$'} emits a literal dollar sign.
            val script =
                """Add-Type -AssemblyName System.Speech; ${'$'}s = New-Object System.Speech.Synthesis.SpeechSynthesizer; ${'$'}s.Speak('$safe')"""
            ProcessBuilder(listOf("powershell", "-NoProfile", "-Command", script))
                .redirectOutput(File("NUL"))
                .redirectError(File("NUL"))
                .start()
        }
    }

    /** 跑 `say -v ?` 列出可用语音，优先挑带 "zh_CN" 的，其次 "zh_TW"。出错→null（用系统默认）。*/
    private fun detectMacChineseVoice(): String? = runCatching {
        val p = ProcessBuilder("say", "-v", "?").start()
        val out = p.inputStream.bufferedReader().readLines() // 每行形如：Tingting zh_CN  # 💯
        p.waitFor()
        out.firstOrNull { it.contains("zh_CN") }?.voiceName()
            ?: out.firstOrNull { it.contains("zh_TW") }?.voiceName()
    }.getOrNull()

    /** say -v ? 每行形如：`Tingting            zh_CN    # 💯` → 取前面名字。*/
    private fun String.voiceName(): String? {
        val idx = indexOf("zh_")
        // idx > 0 needs a name before the locale, so a line beginning with zh_ yields null.
        return if (idx > 0) substring(0, idx).trim().ifEmpty { null } else null
    }
}
