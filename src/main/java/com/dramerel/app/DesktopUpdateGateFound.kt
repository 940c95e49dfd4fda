/*
 * Fetches the update manifest text and parses it against the lowercased OS name; any failure along
 * the way yields null.
 */
package com.dramerel.app

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.findDesktopUpdate(): DesktopUpdateInfo? =
    runCatching {
        val json = fetchText(DesktopUpdateManifestUrl)
        val os = System.getProperty("os.name").lowercase()
        parseDesktopManifest(json, 5L, os)
    }.getOrNull()
