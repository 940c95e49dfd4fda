/*
 * Downloads the update file to dest, copying each progress value into a Compose int state; any
 * thrown failure returns null instead of the file.
 */
package com.dramerel.app

import androidx.compose.runtime.MutableIntState

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** 下载到 dest，返回文件或 null。 */
private suspend fun CoroutineScope.downloadDesktopUpdate(
    info: DesktopUpdateInfo,
    dest: File,
    progress: MutableIntState,
): File? = runCatching {
    downloadTo(info.downloadUrl, dest) { p ->
        progress.intValue = p
    }
    dest
}.getOrNull()
