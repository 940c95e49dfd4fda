package com.dramerel.desktop

import androidx.compose.foundation.background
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dramerel.app.AppServices
import com.dramerel.app.ConsentScreen
import com.dramerel.app.DesktopUpdateGate
import com.dramerel.app.GameScreen
import com.dramerel.app.HaoHaoTheme
import com.dramerel.app.HomeView
import com.dramerel.app.IntroOverlay
import com.dramerel.app.MeView
import com.dramerel.app.accentOrange
import com.dramerel.app.warmBackground
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Only the first argument with this prefix is used. With no such argument, marker is null and
    // mark() does nothing.
    val marker = args.firstOrNull { it.startsWith("--marker=") }?.removePrefix("--marker=")
    mark(marker, "main:start")
    // Must run before the window opens: the consent gate, onboarding and interest snapshot below
    // all read AppServices.
    AppServices.init()
    mark(marker, "main:services-init")
    val shotPath = args.firstOrNull { it.startsWith("--screenshot=") }?.removePrefix("--screenshot=")
    // --grant：预授权隐私同意。
    val preGrant = args.contains("--grant")
    application {
        // Window state: open at a fixed 1024×768 size.
        val windowState = rememberWindowState(
            width = 1024.dp,
            height = 768.dp,
        )
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "昊昊大师 · 儿童围棋启蒙",
            icon = painterResource("haohao-icon.png"),
        ) {
            mark(marker, "window:content")
            HaoHaoTheme {
                // Privacy gate: only the consent screen is shown until the user
                // has consented. Declining quits.
                var consented by remember { mutableStateOf(AppServices.consentGate.isGranted || preGrant) }
                if (!consented) {
                    ConsentScreen(
                        onAgree = { AppServices.consentGate.grant(); consented = true },
                        onDecline = { exitProcess(0) },
                    )
                } else {
                    DesktopRoot()
                }
            }
            // Automation hook: `--screenshot=<path>` captures the window to a PNG
            // through Screenshot.kt, then exits. Keyed on Unit so re-compositions
            // don't re-trigger it.
            if (shotPath != null) {
                val win = window
                LaunchedEffect(Unit) { captureScreenshot(win, shotPath, marker) }
            }
        }
    }
}

/** Desktop app root — four-tab shell with a bottom navigation bar. */
@Composable
private fun DesktopRoot() {
    var selectedTab by remember { mutableIntStateOf(0) }
    // Me 页回调时 bump，传给 DesktopUpdateGate。
    var updateTick by remember { mutableIntStateOf(0) }

    // Global onboarding state (cross-tab). The first-launch slide show is
    // shown only if it was never dismissed (introVersion()==0) AND there are
    // no local game records at all, so existing users with progress don't
    // see it again.
    val onboarding = AppServices.onboarding
    // Both values are read once per composition of DesktopRoot and are not updated while the app
    // runs. A game finished during this session does not change isBrandNew.
    val isBrandNew = remember { AppServices.interest.snapshot().totalGames == 0 }
    var showIntro by remember {
        mutableStateOf(onboarding.introVersion() == 0 && isBrandNew)
    }

    // Runs again each time updateTick changes, which happens when MeView calls onCheckUpdate.
    DesktopUpdateGate(updateTick)

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                tabs().forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = { Text(text = tab.icon, fontSize = 20.sp) },
                        label = { Text(text = tab.label) },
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
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxSize()
                .background(warmBackground)
                .padding(padding),
        ) {
            // Wrapper max-width: wide windows don't stretch the home screen
            // into a blank void.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxHeight()
                    .widthIn(max = 640.dp),
            ) {
                // The indices must match the order in tabs(). Any index above 2 falls through to
                // MeView.
                when (selectedTab) {
                    // 首页导流：跳到对应 tab。
                    0 -> HomeView(selectedTab = { selectedTab = it }, modifier = Modifier.fillMaxSize())
                    1 -> GameScreen(modifier = Modifier.fillMaxSize())
                    2 -> com.dramerel.app.FamousGameListScreen(modifier = Modifier.fillMaxSize())
                    else -> MeView(modifier = Modifier.fillMaxSize(), onCheckUpdate = { updateTick++ })
                }
            }
        }
    }

    // Onboarding overlay (highest z-order; above all tabs)
    if (showIntro) {
        IntroOverlay(
            onStart = {
                onboarding.markIntroShown()
                showIntro = false
                selectedTab = 1   // slides flow into the game
            },
            onSkip = {
                onboarding.markIntroShown()
                showIntro = false
            },
        )
    }
}

/** 最小 tab 描述（desktop 简化版：无 route，纯 selectedTab 索引驱动）。 */
private data class TabItem(val label: String, val icon: String)

/**
 * A new list is built on every call. The position of each item is its tab index, used by
 * selectedTab and the when branches in DesktopRoot.
 */
private fun tabs(): List<TabItem> = listOf(
    TabItem(label = "大师之路", icon = "🏯"),
    TabItem(label = "对弈吧", icon = "♟️"),
    TabItem(label = "名局", icon = "📜"),
    TabItem(label = "我的", icon = "🦁"),
)

internal fun mark(marker: String?, msg: String) {
    if (marker != null) runCatching { File(marker).appendText("$msg\n") }
}
