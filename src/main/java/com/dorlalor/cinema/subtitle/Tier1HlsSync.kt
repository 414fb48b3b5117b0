/*
 * Fetches an HLS playlist on the IO dispatcher and picks a media playlist long enough to sample.
 * It then extracts audio windows around chosen cue times and passes them, with the playlist
 * duration, to solveAcousticAlignment. The windows and the duration are cached under cacheKey, so
 * a later call without forceFresh skips all network work. Any failure other than cancellation
 * returns null.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.subtitle.AcousticSyncEngine.ParsedHls
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlin.math.abs

internal suspend fun AcousticSyncEngine.runTier1HlsSync(
    masterUrl: String,
    cues: List<SubtitleCue>,
    headers: Map<String, String>,
    forceFresh: Boolean,
    cacheKey: String,
    anchorTimeSec: Double,
): AcousticSolveResult? {
    return withContext(Dispatchers.IO) {
        try {
            if (!forceFresh) {
                // A cached entry is reused only if it holds at least three windows, the same
                // minimum that is checked before caching below.
                acousticWindowCache[cacheKey]?.let { (dur, w) ->
                    if (w.size >= 3) return@withContext solveAcousticAlignment(cues, w, dur)
                }
            }
            val firstText =
                runCatching { http.getText(masterUrl, headers, 6500L) }.getOrNull() ?: return@withContext null
            val top = parseHlsPlaylist(firstText, masterUrl)
            val media: ParsedHls =
                if (top.isMaster) {
                    // Candidates are the preferred default audio track, then the other audio
                    // tracks, then the video variants, without duplicates; only the first three
                    // are fetched.
                    val candidates = mutableListOf<String>()
                    // Prefer the default audio track unless it is tagged with one of these languages
                    val pref =
                        top.audioTracks.firstOrNull {
                            it.isDef && !Regex("fr|es|de|ru|hi|ita|por", RegexOption.IGNORE_CASE).containsMatchIn(it.lang)
                        }
                    pref?.let { candidates += it.url }
                    top.audioTracks.forEach { if (it.url !in candidates) candidates += it.url }
                    top.variants.forEach { if (it.url !in candidates) candidates += it.url }
                    var chosen: ParsedHls? = null
                    for (cand in candidates.take(3)) {
                        val pt = runCatching { http.getText(cand, headers, 5500L) }.getOrNull() ?: continue
                        val p = parseHlsPlaylist(pt, cand)
                        // A playlist qualifies only with at least four segments, no unsupported
                        // key and at least 90 seconds, so a 3-segment or 85-second playlist is
                        // skipped.
                        if (p.segments.size >= 4 && !p.unsupportedKey && p.totalDur >= 90.0) {
                            chosen = p
                            break
                        }
                    }
                    chosen ?: return@withContext null
                } else {
                    if (top.segments.size < 4 || top.unsupportedKey || top.totalDur < 90.0) return@withContext null
                    top
                }
            val centers = pickDialogueCenters(cues, media.totalDur, 6).toMutableList()
            // The anchor goes first only if it lies past 12 s, at least 20 s before the end, and
            // 28 s or more from every picked center; an anchor at 300 with a center at 320 is not
            // added.
            if (anchorTimeSec > 12.0 && anchorTimeSec < media.totalDur - 20.0 &&
                centers.none { abs(it - anchorTimeSec) < 28.0 }
            ) {
                centers.add(0, anchorTimeSec)
            }
            // At most two extractions run at once, and the results are re-sorted by center time so
            // that completion order does not matter.
            val sem = Semaphore(2)
            val windows =
                coroutineScope {
                    centers
                        .map { center ->
                            async {
                                sem.withPermit {
                                    val window = decodeHlsSegmentWindow(media, center, headers)
                                    if (window != null) window to center else null
                                }
                            }
                        }
                        .awaitAll()
                        .filterNotNull()
                        .sortedBy { it.second }
                        .map { it.first }
                }
            if (windows.size < 3) return@withContext null
            // Once the cache holds more than eight entries, it is emptied completely.
            if (acousticWindowCache.size > 8) acousticWindowCache.clear()
            acousticWindowCache[cacheKey] = media.totalDur to windows
            solveAcousticAlignment(cues, windows, media.totalDur)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            null
        }
    }
}
