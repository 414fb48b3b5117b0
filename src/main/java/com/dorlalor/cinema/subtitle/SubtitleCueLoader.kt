package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack

/**
 * Load file phụ đề và parse cue.
 */
public suspend fun SubtitleRepository.loadCues(track: SubtitleTrack): List<SubtitleCue> =
    loadAndParseSubtitle(track)
