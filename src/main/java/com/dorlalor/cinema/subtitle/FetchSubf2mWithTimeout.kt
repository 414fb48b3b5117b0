/*
 * Bounds the fetchSubf2mSubtitles lookup in time and failure so callers always get a list.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun SubtitleRepository.fetchSubf2mWithTimeout(
    title: String,
    altTitle: String,
    year: String,
    isMovie: Boolean,
    season: Int,
    episode: Int
): List<SubtitleTrack> =
    runCatching {
        // A timeout or an error yields null, which orEmpty turns into an empty list.
        withTimeoutOrNull(4800L) {
            fetchSubf2mSubtitles(title, altTitle, year, isMovie, season, episode)
        }
    }.getOrNull().orEmpty()
