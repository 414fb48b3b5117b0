/*
 * Describes an app update check with both version strings, an update flag, a download link and a
 * message.
 */
package com.dorlalor.cinema.core.model

data class AppUpdateInfo(
    val hasUpdate: Boolean = false,
    val currentVersion: String,
    val latestVersion: String,
    val downloadUrl: String = "https://app-downloads.example",
    val message: String = ""
)
