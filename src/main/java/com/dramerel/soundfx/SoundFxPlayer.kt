package com.dramerel.soundfx

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent

/** One-shot sound effect player（preloads WAV resources into memory)。 */
class SoundFxPlayer {
 @Volatile private var enabled = true

 /** Runtime switch */
 fun setEnabled(on: Boolean) {
 enabled = on
 }

 fun isEnabled(): Boolean = enabled

 /** Resource cache：enum -> WAV file bytes. Played via a new Clip per call. */
 private val cache: MutableMap<SoundFx, ByteArray> = HashMap()

 init {
 SoundFx.entries.forEach { fx ->
 runCatching {
 javaClass.classLoader?.getResourceAsStream("audio/${fx.resName}.wav")?.use { ins ->
 ins.readBytes()
 }
 }.getOrNull()?.let { cache[fx] = it }
 }
 }

 /** Play a sound effect (fire & forget)。If not ready, do nothing. */
 fun play(fx: SoundFx) {
 if (!enabled) return
 val bytes = cache[fx] ?: return
 // Each call gets its own daemon thread and Clip, so overlapping effects can play together.
 Thread {
 runCatching {
 AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)).use { ais ->
 val clip = AudioSystem.getClip()
 clip.open(ais)
 clip.addLineListener {
 if (it.type == LineEvent.Type.STOP) {
 // Closing on STOP frees the line once playback ends.
 clip.close()
 }
 }
 clip.start()
 }
 }
 }.apply { isDaemon = true }.start()
 }
}
