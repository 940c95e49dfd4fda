package com.dramerel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dramerel.app.AppServices
import com.dramerel.app.ConsentScreen
import com.dramerel.app.FamousGameListScreen
import com.dramerel.app.GameScreen
import com.dramerel.app.HaoHaoTheme
import com.dramerel.app.HomeView
import com.dramerel.app.MeView
import com.dramerel.app.accentOrange
import com.dramerel.app.warmBackground
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val debugMarker = args.firstOrNull { it.startsWith("--marker=") }?.removePrefix("--marker=")

    // 若给了 --marker=，把启动进度追加写入该文件
    fun mark(msg: String) {
        // Marker writes are best-effort; a bad path or I/O error is swallowed so logging can never
        // stop startup.
        if (debugMarker != null) runCatching { File(debugMarker).appendText("$msg\n") }
    }

    mark("main:start")
    // Services are initialised before the window exists because the consent check below reads
    // AppServices.consentGate during first composition.
    AppServices.init()
    mark("main:services-init")
    val shotPath = args.firstOrNull { it.startsWith("--screenshot=") }?.removePrefix("--screenshot=")
    val preGrant = args.contains("--grant")

    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "昊昊大师 · 儿童围棋启蒙",
            state = rememberWindowState(width = 1024.dp, height = 768.dp),
        ) {
            mark("window:content")
            HaoHaoTheme {
                // 家长授权门：未授权（且未带 --grant）时先显示授权页
                var consented by remember { mutableStateOf(AppServices.consentGate.isGranted() || preGrant) }
                if (!consented) {
                    ConsentScreen(
                        onConsent = { AppServices.consentGate.grant(); consented = true },
                        onExit = { exitProcess(0) },
                    )
                } else {
                    DesktopRoot()
                }
            }
            // 带 --screenshot= 时把窗口内容截图保存到该路径
            if (shotPath != null) {
                // The window reference is captured outside the effect so the coroutine keeps using
                // this same window after the delay.
                val win = window
                // Keyed on Unit, so the screenshot is taken once per window and not again on
                // recomposition.
                LaunchedEffect(Unit) {
                    // Waits 2.5 s so the first frames have been drawn before capturing; a shorter
                    // delay may save an empty or half-drawn image.
                    kotlinx.coroutines.delay(2500)
                    captureScreenshot(win, shotPath)
                }
            }
        }
    }
}

@Composable
private fun DesktopRoot() {
    // Selection is index-based and not saved, so every launch starts on the first tab.
    var selectedTab by remember { mutableIntStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                tabs().forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = selectedTab == i,
                        onClick = { selectedTab = i },
                        icon = { Text(t.icon, fontSize = 20.sp) },
                        label = { Text(t.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = accentOrange,
                            selectedTextColor = accentOrange,
                            indicatorColor = accentOrange.copy(alpha = 0.15f),
                        ),
                    )
                }
            }
        },
        containerColor = warmBackground,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().background(warmBackground).padding(padding)) {
            // 内容放在水平居中、最宽 640dp 的区域里
            Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxHeight().widthIn(max = 640.dp)) {
                // Tab indices must match the order of tabs(); any index past 2 falls through to
                // MeView, so adding a tab means adding a branch here.
                when (selectedTab) {
                    // HomeView can switch tabs by index, using the same numbering as tabs().
                    0 -> HomeView(onTabSwitch = { selectedTab = it }, modifier = Modifier.fillMaxSize()) // 大师之路
                    1 -> GameScreen(modifier = Modifier.fillMaxSize())       // 对弈吧
                    2 -> FamousGameListScreen(modifier = Modifier.fillMaxSize()) // 名局
                    else -> MeView(modifier = Modifier.fillMaxSize(), onStartMatch = {}) // 我的
                }
            }
        }
    }
}

private fun tabs(): List<TabItem> = listOf(
    TabItem("大师之路", "🏯"),
    TabItem("对弈吧", "♟️"),
    TabItem("名局", "📜"),
    TabItem("我的", "🦁"),
)
