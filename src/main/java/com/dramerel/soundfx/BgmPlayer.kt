/*
 * Loads a WAV clip from the classpath on construction and loops it, then lets callers stop or
 * resume the loop and switch master gain between two dB levels; every clip call runs inside
 * runCatching, so failures are swallowed.
 */
package com.dramerel.soundfx

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl

/**
 * 背景音乐循环播放器（资源：audio/bgm_adventure.wav）。
 * 支持开关，并可 duck（降低音量）。
 */
class BgmPlayer {
 private var clip: Clip? = null
 private val normalGain = -8.9f
 private val duckedGain = -20f // duck 时的目标音量（dB）

 /** 开关（可在运行时切换；关闭后会停止播放） */
 @Volatile private var enabled = true

 init {
 // 资源：audio/bgm_adventure.wav
 runCatching {
 val res = javaClass.classLoader?.getResourceAsStream("audio/bgm_adventure.wav")
 // If the resource is missing, clip stays null and every later clip call does nothing.
 if (res != null) {
 AudioSystem.getAudioInputStream(res).use { ais ->
 val c = AudioSystem.getClip()
 c.open(ais)
 setGain(c, normalGain)
 clip = c
 if (enabled) c.loop(Clip.LOOP_CONTINUOUSLY)
 }
 }
 }
 }

 /** 运行中切换“背景音乐是否开启” */
 fun setEnabled(on: Boolean) {
 enabled = on
 // Re-enabling resumes looping from where stop left the clip.
 if (on) start() else stop()
 }

 fun isEnabled(): Boolean = enabled

 private fun start() {
 runCatching {
 clip?.loop(Clip.LOOP_CONTINUOUSLY)
 }
 }

 private fun stop() {
 runCatching { clip?.stop() }
 }

 fun duck() {
 runCatching {
 clip?.let { setGain(it, duckedGain) }
 }
 }

 fun unduck() {
 runCatching {
 clip?.let { setGain(it, normalGain) }
 }
 }

 private fun setGain(c: Clip, gainDb: Float) {
 runCatching {
 val ctrl = c.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
 ctrl.value = gainDb
 }
 }
}
