package com.dramerel.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.dramerel.initServices
import com.dramerel.kvstore.InMemoryKeyValueStore
import com.dramerel.localServer
import com.dramerel.privacy.GuardianConsentGate
import com.dramerel.sharecard.ShareCardEngine
import com.dramerel.sharecard.ShareCardStyle
import com.dramerel.soundfx.SoundFx
import com.dramerel.url
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MeTabTest {
    @Test
    fun `agreeing needs the guardian's tick`() = runComposeUiTest {
        var agreed = false
        var declined = false
        setContent { ConsentScreen(onAgree = { agreed = true }, onDecline = { declined = true }) }
        // The agree button stays disabled until the guardian's box is ticked.
        onNodeWithText("同意并继续").assertIsNotEnabled()
        // Scrolled into view first, since the toggle can lie below the visible part of the screen.
        onNode(isToggleable()).performScrollTo().performClick()
        onNodeWithText("同意并继续").performScrollTo().assertIsEnabled().performClick()
        assertTrue(agreed)
        assertFalse(declined)
        onNodeWithText("不同意，退出").performScrollTo().performClick()
        assertTrue(declined)
    }

    @Test
    fun `consent given for an older policy version must be given again`() {
        val kv = InMemoryKeyValueStore()
        val gate = GuardianConsentGate(kv)
        assertFalse(gate.isGranted)
        gate.grant()
        assertTrue(gate.isGranted)
        // Storing an older version under the consent key makes the stored grant stale, so it reads
        // as not granted and must be confirmed again.
        kv.putInt("privacy.consent.version", 0)
        assertFalse(gate.isGranted)
        assertTrue(gate.needsReconfirm)
    }

    @Test
    fun `the voice switch is stored, and the dashboard opened from the Me tab counts the games`() = runComposeUiTest {
        initServices()
        AppServices.interest.recordGameEnded(true)
        // Read after recording a game, so the dashboard has at least one game this week to show.
        val week = AppServices.interest.snapshot().weekGames
        // The tall box lets the whole Me page lay out, so lower rows exist without scrolling.
        setContent { Box(Modifier.size(400.dp, 2000.dp)) { MeView() } }
        val voiceWas = AppServices.voiceEnabled
        // The first toggle on the page is the voice switch; adding a toggle above it breaks this.
        onAllNodes(isToggleable())[0].performClick()
        assertEquals(!voiceWas, AppServices.voiceEnabled)
        assertEquals(!voiceWas, AppServices.kv.getBool("voiceEnabled2"))
        assertTrue(AppServices.kv.getBool("voiceTouched2"))
        // AppServices is shared by every test in the JVM, so the switch is put back.
        AppServices.voiceEnabled = voiceWas

        onNodeWithText("📈 兴趣成长看板").performClick()
        onNodeWithText("$week 盘").assertExists()
        onNodeWithText("‹ 返回").performClick()
        onNodeWithText("成就勋章").assertExists()
    }

    @Test
    fun `share cards mark the first win, win streaks and study milestones once each`() {
        val cards = ShareCardEngine(InMemoryKeyValueStore())
        // The win streak passed in decides the card: 1 gives the first-win card, 2 gives none, 3
        // the streak card, and a loss never gives one.
        assertEquals("第一局胜利", cards.onGameEnded(true, 1)!!.headline)
        assertNull(cards.onGameEnded(true, 2))
        assertEquals("连胜 3 局", cards.onGameEnded(true, 3)!!.headline)
        assertNull(cards.onGameEnded(false, 3))
        // Each call yields at most one card, so the same lesson data reaches the 3-day card, then
        // the 10-star card, then nothing once both have been shown.
        assertEquals("连续学棋 3 天", cards.onLessonCompleted("打吃", 12, 3)!!.headline)
        assertEquals("集齐 10 颗星星", cards.onLessonCompleted("打吃", 12, 3)!!.headline)
        assertNull(cards.onLessonCompleted("打吃", 12, 3))

        // A streak of 9 may give no card, so a lesson card stands in and the renderer always has
        // something to draw.
        val img = DesktopShareCardRenderer.render(cards.onGameEnded(true, 9) ?: cards.onLessonCompleted(null, 40, 1)!!)
        assertEquals(ShareCardStyle.W to ShareCardStyle.H, img.width to img.height)
        // getRGB returns packed ARGB, so the style colours are compared with their alpha.
        assertEquals(ShareCardStyle.COLOR_BG.toInt(), img.getRGB(5, 5))
        assertEquals(ShareCardStyle.COLOR_ORANGE.toInt(), img.getRGB(ShareCardStyle.W / 2 - 70, ShareCardStyle.SEAL_CY.toInt()))
    }

    @Test
    fun `the update manifest names an installer for mac and windows only, and downloads arrive whole`() {
        val manifest = """{"versionCode": 3, "versionName": "1.2", "note": "新题", "force": true,
            "macDmgUrl": "https://u.example/a/HaoHao.dmg?x=1", "winMsiUrl": "", "winZipUrl": "https://u.example/HaoHao.zip"}"""
        // Installed version 1 is older than 3, so an update is offered; the file name drops the
        // query.
        val mac = parseDesktopManifest(manifest, 1, "mac os x")!!
        assertEquals("HaoHao.dmg", mac.fileName)
        assertTrue(mac.force)
        // An empty MSI link makes Windows take the zip.
        assertEquals("https://u.example/HaoHao.zip", parseDesktopManifest(manifest, 1, "windows 11")!!.downloadUrl)
        assertNull(parseDesktopManifest(manifest, 1, "linux"))
        assertNull(parseDesktopManifest(manifest, 3, "mac os x"))

        // A 251-byte cycle does not line up with power-of-two buffers, so a dropped or repeated
        // block changes the content.
        val body = ByteArray(200_000) { (it % 251).toByte() }
        val server = localServer("/pkg", 200, body)
        val dest = File.createTempFile("update", ".bin")
        val progress = mutableListOf<Int>()
        try {
            downloadTo(server.url + "/pkg", dest) { progress += it }
        } finally {
            server.stop(0)
        }
        assertTrue(body.contentEquals(dest.readBytes()))
        // The last progress report must be 100 once every byte has arrived.
        assertEquals(100, progress.last())
        dest.delete()
    }

    @Test
    fun `every sound effect and the music ship as playable audio`() {
        for (name in SoundFx.entries.map { it.resName } + "bgm_adventure") {
            // A missing file fails here; a present one must also decode to at least one frame.
            val res = javaClass.classLoader.getResourceAsStream("audio/$name.wav")!!
            AudioSystem.getAudioInputStream(res.buffered()).use { assertTrue(it.frameLength > 0, name) }
        }
    }
}
