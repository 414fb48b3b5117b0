/*
 * Loads one track's cues and pairs them with the track URL, which PrefetchSubtitles uses as the
 * map key.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.withTimeoutOrNull

internal class PrefetchSubtitleTask(private val controller: EnigmaPlayerController, private val track: SubtitleTrack) {
    suspend fun load(): Pair<String, List<SubtitleCue>> {
        // A load running past 4,500 ms is cancelled and treated as having no cues.
        val raw = withTimeoutOrNull(4_500L) {
            SubtitleCueLoader(controller, track).loadCues()
        } ?: emptyList()
        return track.url to raw
    }
}
