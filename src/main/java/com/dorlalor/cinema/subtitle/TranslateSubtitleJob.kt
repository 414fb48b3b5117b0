/*
 * Gets cues for a track, loading them when none are passed, and returns them unchanged if they
 * already pass the Indonesian check. Otherwise it translates them in batches of 35 and keeps the
 * result in the repository's translatedCache under the track URL.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.CoroutineScope

internal class TranslateSubtitleJob(
    private val sourceCues: List<SubtitleCue>?,
    private val repository: SubtitleRepository,
    private val track: SubtitleTrack,
    private val batchTranslator: suspend (List<SubtitleCue>) -> Pair<List<SubtitleCue>, Boolean>,
){
    suspend operator fun invoke(scope: CoroutineScope): List<SubtitleCue> {
        val cues = sourceCues ?: repository.loadAndParseSubtitle(track)
        // Empty input returns early and is never cached.
        if (cues.isEmpty()) return emptyList()
        if (SubtitleParser.isValidIndonesianSubtitle(cues)) {
            // The cache is simply emptied once it holds 24 entries.
            if (repository.translatedCache.size >= 24) {
                repository.translatedCache.clear()
            }
            repository.translatedCache[track.url] = cues
            return cues
        }
        val (translated, successfulBatches, totalBatches) = repository.translateCueBatches(
            cues,
            batchSize = 35,
            batchTranslator = batchTranslator,
        )
        // At least half the batches must succeed. With 2 of 3, 4 >= 3, so the result is kept. With
        // 1 of 3, 2 < 3, so nothing is cached and an empty list is returned.
        return if (successfulBatches > 0 && successfulBatches * 2 >= totalBatches) {
            if (repository.translatedCache.size >= 24) {
                repository.translatedCache.clear()
            }
            repository.translatedCache[track.url] = translated
            translated
        } else {
            emptyList()
        }
    }
}
