/*
 * Forwards title, alternate title, year and episode position unchanged to fetchSubf2mSubtitles,
 * with no timeout or error handling.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack

private suspend fun SubtitleRepository.fetchSubf2m(
    title: String,
    altTitle: String,
    year: String,
    isMovie: Boolean,
    season: Int,
    episode: Int
): List<SubtitleTrack> = fetchSubf2mSubtitles(title, altTitle, year, isMovie, season, episode)
