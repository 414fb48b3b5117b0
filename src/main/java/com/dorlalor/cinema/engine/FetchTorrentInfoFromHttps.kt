/*
 * Fetches a .torrent from several HTTPS URLs in parallel and returns the first body that decodes
 * to a valid TorrentInfo, or null if none does; a shared deferred carries the result and cancels
 * the remaining requests.
 */
package com.dorlalor.cinema.engine

import android.util.Log
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.libtorrent4j.TorrentInfo

/** HTTPS `.torrent` cache (up to 4MB per URL). First success wins; cancels stragglers. */
internal suspend fun fetchFirstValidTorrent(
    urls: List<String>,
    upper: String,
    client: EnigmaHttpClient,
): TorrentInfo? = coroutineScope {
    // Only the first complete call takes effect, so later successes from slower URLs are ignored.
    val out = CompletableDeferred<TorrentInfo?>()
    val jobs = urls.map { raw ->
        async {
            val resp =
                runCatching {
                    client.smartRequest(
                        url = raw,
                        timeoutMs = 1600L,
                        maxBytes = 4 * 1024 * 1024,
                        maxTries = 1,
                    )
                }.getOrNull()
            val info =
                if (resp == null || resp.status !in 200..299 || resp.body.size <= 64) {
                    null
                } else {
                    runCatching { TorrentInfo.bdecode(resp.body) }.getOrNull()?.takeIf { it.isValid }
                }
            if (info != null) {
                Log.i(
                    "EnigmaTorrent",
                    "Fetched cached .torrent ($upper) via HTTPS (${resp!!.body.size}B)",
                )
                out.complete(info)
            }
            info
        }
    }
    // Resolves with null once every request has finished without a winner.
    async {
        jobs.forEach { it.await() }
        if (!out.isCompleted) out.complete(null)
    }
    val winner = out.await()
    // Stops requests still in flight once a winner or null is known; already finished jobs are
    // unaffected.
    jobs.forEach { it.cancel() }
    winner
}
