/*
 * Requests English ("eng") tracks through fetchOpenSubRest. Any exception from the call is caught
 * and turned into an empty list, so callers only ever get a track list.
 */
package com.dorlalor.cinema.subtitle

internal suspend fun fetchRestEnglish(
    repository: SubtitleRepository,
    imdbNum: String,
    isMovie: Boolean,
    season: Int,
    episode: Int
): List<com.dorlalor.cinema.core.model.SubtitleTrack> {
    return runCatching {
        repository.fetchOpenSubRest(
            imdbNum,
            isMovie,
            season,
            episode,
            "eng"
        )
    }.getOrDefault(emptyList())
}
