/*
 * Checks each candidate track at the same time on the IO dispatcher, loads its cues, and returns
 * key-to-result pairs only for tracks that need an update. Invalid cues pair the key with null.
 * Repeated-text glitches pair it with a relabelled copy that has a lower score. Healthy tracks and
 * tracks that fail to load are left out.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun searchSubtitleUpdates(
    topIndoCheck: List<SubtitleTrack>,
    repository: SubtitleRepository
): List<Pair<String, SubtitleTrack?>> = coroutineScope {
    topIndoCheck.map { track ->
        async(Dispatchers.IO) {
            val trackKey = repository.canonicalTrackKey(track)
            val cues = try {
                // A fetch that takes longer than 4000 ms, or one that throws, yields null, so that
                // track produces no entry at all.
                withTimeoutOrNull(4000L) { repository.loadCues(track) }
            } catch (error: Throwable) {
                null
            } ?: return@async null

            // Empty or non-Indonesian cues mark the track as unusable
            if (cues.isEmpty() || !SubtitleParser.isValidIndonesianSubtitle(cues)) {
                return@async trackKey to null
            }

            // Count neighbouring cues that repeat text of the previous cue
            var adjacentOverlaps = 0
            for (index in 1 until cues.size) {
                val previous = cues[index - 1].text.trim()
                val current = cues[index].text.trim()
                if (previous.isEmpty() || current.isEmpty()) continue
                if (current == previous) {
                    adjacentOverlaps++
                    continue
                }

                val previousLines = previous.lines().map { it.trim() }.filter { it.length >= 8 }
                val currentLines = current.lines().map { it.trim() }.filter { it.length >= 8 }
                val hasOverlap = currentLines.any { currentLine ->
                    previousLines.any { previousLine ->
                        currentLine == previousLine || ((previousLine.length >= 12) && (currentLine.contains(previousLine) || previousLine.contains(currentLine)))
                    }
                }
                if (hasOverlap) adjacentOverlaps++
            }

            val totalCues = cues.size
            val overlapRatio = adjacentOverlaps.toDouble() / totalCues
            // For example, 30 cues with 4 overlaps give 4/30 ≈ 0.133, which exceeds 0.12, so the
            // track is a glitch; a track with 20 cues needs more than 10 overlaps.
            val overlapGlitch = adjacentOverlaps > 10 || (totalCues > 25 && overlapRatio > 0.12)

            if (overlapGlitch) {
                val updated = track.copy(
                    sourceLabel = "${track.sourceLabel} (Glitch)",
                    score = track.score - 220
                )
                return@async trackKey to updated
            }
            // Healthy tracks return null here and are dropped by filterNotNull.
            null
        }
    }.awaitAll().filterNotNull()
}
