/*
 * Fetches a remote JSON update manifest through EnigmaHttpClient, picks the newest version and
 * download link from several possible keys, and compares that version with the built-in one to
 * build an AppUpdateInfo. A non-2xx status or any network or parse error gives a no-update result
 * carrying the current version, while coroutine cancellation is rethrown.
 */
package com.dorlalor.cinema.core.network

import com.dorlalor.cinema.core.model.AppUpdateInfo
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

class AppUpdateChecker(private val http: EnigmaHttpClient) {
    suspend fun checkForUpdates(): AppUpdateInfo {
        val currentVersion = CURRENT_VERSION
        return try {
            // The 6-second timeout and 64 KiB cap bound how long and how much the check can read.
            val res = http.smartRequest(UPDATE_JSON_URL, timeoutMs = 6000L, maxBytes = 65536)
            if (res.status !in 200..299) {
                return AppUpdateInfo(
                    false,
                    currentVersion,
                    currentVersion,
                    "https://app-updates.example",
                    "Versi terpasang v$currentVersion. Kunjungi app-updates.example untuk rilis terbaru.",
                )
            }
            val json = JSONObject(res.text())
            val android = json.optJSONObject("android")
            // Precedence is top-level androidVersion, then android.version, then top-level
            // version, else the current version, which means no update; the isNull checks keep an
            // explicit JSON null from counting as a version.
            val latestVersion = json.optString("androidVersion").takeIf { !json.isNull("androidVersion") && it.isNotBlank() }
                ?: android?.optString("version")?.takeIf { it.isNotBlank() }
                ?: json.optString("version").takeIf { !json.isNull("version") && it.isNotBlank() }
                ?: currentVersion
            // Same precedence idea for the link: androidUrl, then android.url, then
            // android.directUrl, then the default APK link.
            val updateUrl = json.optString("androidUrl").takeIf { !json.isNull("androidUrl") && it.isNotBlank() }
                ?: android?.optString("url")?.takeIf { it.isNotBlank() }
                ?: android?.optString("directUrl")?.takeIf { it.isNotBlank() }
                ?: "https://app-updates.example/downloads/app.apk"
            // Example: "1.0.18" against "1.0.17" differs in the third part, 18 > 17, so the result
            // is positive and an update is reported.
            val hasUpdate = compareVersions(latestVersion, currentVersion) > 0
            // A manifest link that is not https falls back to the default site, and that site is
            // also used when there is no update.
            AppUpdateInfo(
                hasUpdate,
                currentVersion,
                latestVersion,
                if (hasUpdate) updateUrl.takeIf { it.startsWith("https://", ignoreCase = true) } ?: "https://app-updates.example" else "https://app-updates.example",
                if (hasUpdate) "Versi baru v$latestVersion tersedia!" else "Anda sudah menggunakan versi terbaru (v$currentVersion).",
            )
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller's coroutine is not swallowed by the generic catch
            // below.
            throw e
        } catch (e: Exception) {
            AppUpdateInfo(
                false,
                currentVersion,
                currentVersion,
                "https://app-updates.example",
                "Versi terpasang v$currentVersion. Gagal memeriksa pembaruan sekarang.",
            )
        }
    }

    // Compares dotted numeric versions part by part, ignoring any "-suffix"; non-numeric parts count as 0.
    private fun compareVersions(a: String, b: String): Int {
        val left = a.trimStart(*charArrayOf()).substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.trimStart(*charArrayOf()).substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.1" and "1.1.0" compare equal, and
        // "1.0.17-beta" equals "1.0.17".
        repeat(maxOf(left.size, right.size)) { index ->
            val leftPart = left.getOrElse(index) { 0 }
            val rightPart = right.getOrElse(index) { 0 }
            if (leftPart != rightPart) return leftPart.compareTo(rightPart)
        }
        return 0
    }

    private companion object {
        /**
         * Baseline version that every manifest is compared against.
         */
        const val CURRENT_VERSION = "1.0.17"
        const val UPDATE_JSON_URL = "https://app-updates.example/version.json"
    }
}
