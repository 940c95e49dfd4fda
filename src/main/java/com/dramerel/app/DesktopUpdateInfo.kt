/*
 * Describes one desktop update: version, note, download location, file name and force flag.
 */
package com.dramerel.app

data class DesktopUpdateInfo(
    val versionName: String,
    val note: String,
    val downloadUrl: String,
    val fileName: String,
    val force: Boolean,
)
