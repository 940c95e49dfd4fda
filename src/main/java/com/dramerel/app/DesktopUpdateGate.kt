/*
 * Checks a remote JSON manifest for a newer desktop build, downloads the matching installer into
 * the user's Downloads folder and opens it with the system's default handler. parseDesktopManifest
 * turns the fetched text into DesktopUpdateInfo through three regex field readers.
 * DesktopUpdateGate runs on Compose state: one effect checks at launch and on each manualTick
 * change, and a second runs the download whenever startDl becomes true. Each composition shows at
 * most one dialog, in this order of priority: download progress, finished download, new-version
 * offer, then status message.
 */
package com.dramerel.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 桌面端自更新：拉取版本清单、比对当前版本，有新版把安装包下载到「下载」目录并打开安装器。
 * 清单字段：
 *   { versionCode, versionName, note, force, macDmgUrl, winMsiUrl, winZipUrl }
 */

/** 清单地址。 */
const val DesktopUpdateManifestUrl = "https://updates.example/downloads/desktop-latest.json"

/** 解析版本清单；版本不高于 currentCode 或当前系统没有安装包地址时返回 null。 */
fun parseDesktopManifest(json: String, currentCode: Long, os: String): DesktopUpdateInfo? {
    // A missing or unparsable versionCode reads as 0, so it never beats a non-negative
    // currentCode.
    val code = jsonLong(json, "versionCode")
    if (code <= currentCode) return null
    // os must already be lowercased. On Windows the MSI address is used, and the ZIP address only
    // when the MSI one is blank; any other system gets an empty URL and so no update.
    val url = when {
        os.startsWith("mac") -> jsonStr(json, "macDmgUrl")
        os.startsWith("win") -> jsonStr(json, "winMsiUrl").ifBlank { jsonStr(json, "winZipUrl") }
        else -> ""
    }.trim()
    if (url.isEmpty()) return null
    // The file name is the URL's last segment without its query, e.g. ".../app-2.1.msi?sig=x"
    // gives "app-2.1.msi".
    return DesktopUpdateInfo(
        jsonStr(json, "versionName").ifBlank { "v$code" },
        jsonStr(json, "note"),
        url,
        url.substringAfterLast('/').substringBefore('?').ifBlank { "dramerel-update" },
        jsonBool(json, "force"),
    )
}

/**
 * Takes the first match for key anywhere in the text, ignoring nesting; a missing key yields "".
 */
private fun jsonStr(json: String, key: String): String =
    Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1).orEmpty()

/**
 * An absent or overflowing value gives 0.
 */
private fun jsonLong(json: String, key: String): Long =
    Regex("\"$key\"\\s*:\\s*(-?\\d+)").find(json)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

private fun jsonBool(json: String, key: String): Boolean =
    Regex("\"$key\"\\s*:\\s*(true|false)").find(json)?.groupValues?.get(1) == "true"

/**
 * A timeout or error response throws, which the caller's runCatching records as a failure.
 */
internal fun fetchText(url: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 8000; conn.readTimeout = 8000
    return conn.inputStream.bufferedReader().use { it.readText() }
}

@Composable
fun DesktopUpdateGate(manualTick: Int) {
    val info = remember { mutableStateOf<DesktopUpdateInfo?>(null) }
    val status = remember { mutableStateOf<String?>(null) } // 手动检查的反馈：最新版 / 失败
    val dismissed = remember { mutableStateOf(false) }
    // progress doubles as the phase flag that selects which dialog shows.
    val progress = remember { mutableIntStateOf(-1) } // -1 未开始 / 0-99 下载中 / 100 完成
    val doneFile = remember { mutableStateOf<java.io.File?>(null) }
    // The download effect resets this to false when it ends, so a later click can start the
    // download again.
    val startDl = remember { mutableStateOf(false) }

    // 启动静默 + 手动 tick 再查；manualTick>0 时无更新也给反馈。
    LaunchedEffect(manualTick) {
        val found = withContext(Dispatchers.IO) {
            runCatching {
                parseDesktopManifest(
                    fetchText(DesktopUpdateManifestUrl),
                    DesktopVersionCode.toLong(),
                    System.getProperty("os.name").lowercase(),
                )
            }
        }
        val upd = found.getOrNull()
        // Clearing status lets the offer dialog, which requires a null status, appear. A launch
        // check with manualTick 0 stays silent when nothing is new or the check fails.
        if (upd != null) { info.value = upd; dismissed.value = false; status.value = null }
        else if (manualTick > 0) status.value = if (found.isFailure) "检查更新失败，请稍后重试。" else "已是最新版本"
    }

    LaunchedEffect(startDl.value) {
        if (!startDl.value) return@LaunchedEffect
        val u = info.value ?: return@LaunchedEffect
        val dest = destFile(u.fileName)
        progress.intValue = 0
        val downloaded = withContext(Dispatchers.IO) {
            runCatching { downloadTo(u.downloadUrl, dest) { progress.intValue = it }; dest }.getOrNull()
        }
        // Reset before judging the result so the effect key can flip back to true on retry.
        startDl.value = false
        // A file of 1024 bytes or less counts as a failure, just like an exception.
        if (downloaded != null && downloaded.exists() && downloaded.length() > 1024) {
            doneFile.value = downloaded
            progress.intValue = 100
            // Errors from this automatic open are ignored; the done dialog still offers a manual
            // retry.
            withContext(Dispatchers.IO) { runCatching { openInstaller(downloaded) } }
        } else {
            progress.intValue = -1
            status.value = "下载失败，请稍后重试或到 updates.example 手动下载。"
        }
    }

    // This dialog has no buttons and ignores dismissal. Returning early hides every other dialog
    // until the download ends.
    if (progress.intValue in 0..99) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("正在下载 ${info.value?.versionName ?: ""}") },
            text = {
                Column {
                    LinearProgressIndicator(
                        progress = { progress.intValue / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("${progress.intValue}%", modifier = Modifier.padding(top = 8.dp))
                }
            },
        )
        return
    }
    // Dismissing a non-forced done dialog clears doneFile, which brings the offer back because
    // dismissed is still false.
    if (doneFile.value != null) {
        AlertDialog(
            onDismissRequest = { if (info.value?.force != true) doneFile.value = null },
            confirmButton = {
                TextButton(onClick = { doneFile.value?.let { runCatching { openInstaller(it) } } }) {
                    Text("立即安装")
                }
            },
            title = { Text("下载完成") },
            text = { Text("安装包已保存到「下载」文件夹。点击“立即安装”打开安装器，按提示覆盖安装即可。") },
        )
        return
    }
    val i = info.value
    // 检查或下载的提示（如下载失败）先于新版本对话框显示，点「好的」后可再下载。
    if (i != null && !dismissed.value && status.value == null) {
        AlertDialog(
            onDismissRequest = { if (info.value?.force != true) dismissed.value = true },
            confirmButton = { TextButton(onClick = { startDl.value = true }) { Text("下载更新") } },
            dismissButton = if (i.force) null else ({ TextButton(onClick = { dismissed.value = true }) { Text("稍后") } }),
            title = { Text("发现新版本 ${i.versionName}") },
            text = { Text(i.note.ifEmpty { "优化体验，修复已知问题。" }) },
        )
        return
    }
    // Closing this dialog clears status, so an offer that was never dismissed shows again.
    if (status.value != null) {
        AlertDialog(
            onDismissRequest = { status.value = null },
            confirmButton = { TextButton(onClick = { status.value = null }) { Text("好的") } },
            title = { Text("检查更新") },
            text = { Text(status.value!!) },
        )
    }
}

private fun destFile(name: String): java.io.File =
    java.io.File(java.io.File(System.getProperty("user.home"), "Downloads").also { it.mkdirs() }, name)

/** 流式下载并上报 0-100 进度。 */
internal fun downloadTo(url: String, dest: java.io.File, onProgress: (Int) -> Unit) {
    // Deleting first means a new download never mixes with bytes from an earlier file.
    dest.delete()
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 15000
    conn.readTimeout = 120000
    conn.instanceFollowRedirects = true
    // This is -1 when the server sends no length. No partial progress is then reported, and the
    // bar stays at 0% until the end.
    val total = conn.contentLengthLong
    conn.inputStream.use { input ->
        dest.outputStream().use { out ->
            val buf = ByteArray(65536); var read = 0L
            while (true) {
                val n = input.read(buf); if (n < 0) break
                out.write(buf, 0, n); read += n
                // Capped at 99 so that 100 comes only after the stream ends; e.g. 5,000,000 of
                // 10,000,000 bytes gives 50.
                if (total > 0) onProgress(((read * 100) / total).toInt().coerceIn(0, 99))
            }
        }
    }
    onProgress(100)
}

/** 用系统默认程序打开安装包。 */
internal fun openInstaller(f: java.io.File) {
    // Without AWT desktop support this does nothing and raises no error.
    if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop().open(f)
}
