/*
 * Runs every video plugin job concurrently on the IO dispatcher, each with its own 14 s limit,
 * next to a subtitle-only job limited to 10.5 s. A failure or timeout becomes null for a video job
 * and an empty list for subtitles, and is logged, so no single plugin fails the batch.
 * coroutineScope waits for every child before returning the surviving video results and the
 * subtitles as a pair.
 */
package com.dorlalor.cinema.engine

import android.util.Log

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

// Iterates over videoJobs, fires runSinglePlugin for each, collects candidates.

internal suspend fun CoroutineScope.runPluginJobs(
    videoJobs: List<Pair<String, String>>,
    ceh: CoroutineExceptionHandler,
    runner: NuvioQuickJsRunner,
    tmdbId: String,
    mediaType: String,
    season: Int?,
    episode: Int?,
    origLang: String?,
    expectedTitle: String?,
    isAnime: Boolean,
    expectedYear: String?
): Pair<List<Pair<List<StreamCandidate>, List<SubtitleTrack>>>, List<SubtitleTrack>> = coroutineScope {

    // The limit applies to each job separately, so the total wait is about the slowest job rather
    // than the sum of all jobs.
    val bridgeTimeoutMs = 14000L

    // Start all repo jobs immediately
    val videoDeferreds = videoJobs.map { (repo, key) ->
        async(Dispatchers.IO + ceh) {
            withTimeoutOrNull(bridgeTimeoutMs) {
                try {
                    runner.runSinglePlugin(
                        repo, key, tmdbId, mediaType, season, episode,
                        origLang, expectedTitle, isAnime, expectedYear
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope or hitting the timeout still stops the
                    // job, instead of being logged and turned into null.
                    throw e
                } catch (t: Throwable) {
                    Log.e("EnigmaNuvio", "Plugin $repo/$key threw", t)
                    // A thrown error and a timeout both trigger the warning below, and
                    // filterNotNull later drops both.
                    null
                }
            }.also { result ->
                if (result == null) Log.w("EnigmaNuvio", "Plugin $repo/$key returned null/timed out (14s)")
            }
        }
    }

    // Fetch subtitles from VidLink in parallel with video repos.
    val vidlinkSubDeferred = async(Dispatchers.IO + ceh) {
        // On timeout this yields null, and the elvis operator turns that into an empty list.
        withTimeoutOrNull(10_500) {
            try {
                // Only the subtitle half of the result is kept, and any streams are discarded.
                val (_, subs) = runner.runSinglePlugin(
                    "sampleowner", "vidlink", tmdbId, mediaType, season, episode,
                    origLang, expectedTitle
                )
                subs
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Log.w("EnigmaNuvio", "vidlink subs failed: ${t.message}")
                emptyList()
            }
        } ?: emptyList()
    }

    // Await all concurrently (bounded by bridgeTimeoutMs internally).
    val videos = videoDeferreds.awaitAll().filterNotNull()
    // Vidlink subs are awaited here but timeout is handled inline above (10.5s).
    val vidlinkSubs = vidlinkSubDeferred.await()

    videos to vidlinkSubs
}
