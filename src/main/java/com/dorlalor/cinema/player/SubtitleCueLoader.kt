/*
 * Loads and parses one track's cues by delegating to the subtitle repository in the controller's
 * services.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack
import com.dorlalor.cinema.subtitle.loadAndParseSubtitle

internal class SubtitleCueLoader(private val controller: EnigmaPlayerController, private val track: SubtitleTrack) {
    suspend fun loadCues(): List<SubtitleCue> {
        return controller.services.subtitleRepo.loadAndParseSubtitle(track)
    }
}
