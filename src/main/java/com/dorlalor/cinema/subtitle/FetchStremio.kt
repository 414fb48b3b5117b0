/*
 * Fetches subtitle tracks for cleanImdb; any thrown error yields an empty list.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack

/**
 * Anime mode applies only to non-movie items whose type is exactly "anime".
 */
internal suspend fun SubtitleRepository.fetchStremio(
    cleanImdb: String,
    isMovie: Boolean,
    season: Int,
    episode: Int,
    type: String
): List<SubtitleTrack> = try { fetchStremioSubs(cleanImdb, isMovie, season, episode, type == "anime" && !isMovie) } catch (_: Throwable) { emptyList() }
