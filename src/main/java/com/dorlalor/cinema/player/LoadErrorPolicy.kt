/*
 * Load-error policy for URLs containing "/torrent?". It stops at once on 404 or 416 and backs off
 * on 503 or 504 only while the torrent engine is busy. Other torrent errors get a capped attempt
 * count, and all remaining URLs fall through to the default Media3 policy.
 */
package com.dorlalor.cinema.player

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class LoadErrorPolicy(private val controller: EnigmaPlayerController) : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val url = loadErrorInfo.loadEventInfo.uri.toString()
        if ("/torrent?" in url) {
            val ex = loadErrorInfo.exception
            if (ex is HttpDataSource.InvalidResponseCodeException) {
                // C.TIME_UNSET tells the player not to retry this load.
                if (ex.responseCode in setOf(404, 416)) return C.TIME_UNSET
                if (ex.responseCode in setOf(503, 504)) {
                    val bootActive = controller.services.torrentEngine.hasActiveDownload() || controller.services.torrentEngine.hasActiveSwarm()
                    // Linear backoff: error count 1 waits 1,500 ms and count 3 waits 4,500 ms. At
                    // the sixth error, or with no active download or swarm, retries stop.
                    return if (bootActive && loadErrorInfo.errorCount < 6) loadErrorInfo.errorCount.coerceAtLeast(1) * 1_500L else C.TIME_UNSET
                }
            }
            val bootActive = controller.services.torrentEngine.hasActiveDownload() || controller.services.torrentEngine.hasActiveSwarm()
            // 2 attempts normally; 4 while the torrent engine has an active download or swarm
            if (loadErrorInfo.errorCount >= if (bootActive) 4 else 2) return C.TIME_UNSET
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }
}
