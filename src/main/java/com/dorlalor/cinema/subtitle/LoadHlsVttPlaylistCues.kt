/*
 * Turns an HLS subtitle playlist into one cue list. Segment lines are resolved against the
 * playlist URL, fetched concurrently in batches on the IO dispatcher, then sorted by start time,
 * with near-duplicate cues merged.
 */
package com.dorlalor.cinema.subtitle

import java.net.URI
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadHlsVttPlaylistCues(
    playlistText: String,
    playlistUrl: String,
    repository: SubtitleRepository,
    headers: Map<String, String>
): List<com.dorlalor.cinema.core.model.SubtitleCue> {
    // If the playlist URL is malformed this is null, and segment lines are then kept exactly as
    // written.
    val uri = runCatching { URI(playlistUrl) }.getOrNull()

    val segmentUrls = playlistText.lines()
        .asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .take(1500)
        .mapNotNull { raw ->
            val sanitized = raw
                .replace(" ", "%20")
                .replace("[", "%5B")
                .replace("]", "%5D")
            // A line whose resolution throws is dropped by mapNotNull, so one bad line does not
            // fail the whole playlist.
            runCatching {
                uri?.resolve(sanitized)?.toString() ?: raw
            }.getOrNull()
        }
        .toList()

    if (segmentUrls.isEmpty()) {
        return emptyList()
    }

    val cues = ArrayList<com.dorlalor.cinema.core.model.SubtitleCue>()
    // Each batch of six is awaited before the next starts, so at most six fetches are in flight at
    // once.
    segmentUrls.chunked(6).forEach { chunk ->
        val chunkCues = chunk.map { segmentUrl ->
            async(Dispatchers.IO) {
                repository.fetchHlsSegmentCues(segmentUrl, headers)
            }
        }.awaitAll().flatten()
        cues.addAll(chunkCues)
    }

    val sorted = cues.sortedBy { it.start }
    // Merge consecutive cues with the same text that start less than 0.25s apart
    val deduped = ArrayList<com.dorlalor.cinema.core.model.SubtitleCue>()
    sorted.forEach { cue ->
        val prev = deduped.lastOrNull()
        if (prev != null &&
            prev.text == cue.text &&
            abs(prev.start - cue.start) < 0.25
        ) {
            // Example: cues 10.0–12.0 and 10.2–13.0 with equal text become one cue 10.0–13.0.
            // Later cues are compared against the kept start.
            deduped[deduped.lastIndex] = prev.copy(end = max(prev.end, cue.end))
        } else {
            deduped.add(cue)
        }
    }
    return deduped
}
