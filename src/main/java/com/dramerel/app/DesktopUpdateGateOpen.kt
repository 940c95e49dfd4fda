/*
 * Tries to open the installer file and ignores any failure, so the caller keeps running.
 */
package com.dramerel.app

import java.io.File

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.openInstallerSafely(file: File) {
    runCatching { openInstaller(file) }  // 打不开不崩溃
}
