/*
 * Non-serializable bundle of streams and subtitles, defaulting empty, with origLang "en" and
 * resolvedSeason 1.
 */
package com.dorlalor.cinema.core.model

data class ServerResponsePayload(
    val streams: List<StreamCandidate> = emptyList(),
    val subtitles: List<SubtitleTrack> = emptyList(),
    val origLang: String = "en",
    val imdbId: String? = null,
    val tmdbId: String? = null,
    val resolvedSeason: Int = 1,
)
