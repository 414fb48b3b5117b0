/*
 * Holds one serializable history entry that pairs a title's catalogue fields with playback state,
 * and can turn back into a MediaItem.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

/**
 * A timestamp missing at construction or during decoding takes System.currentTimeMillis() at that
 * moment.
 */
@Serializable
data class HistoryItem(
    val id: String,
    val title: String,
    val type: String,
    val poster: String = "",
    val backdrop: String = "",
    val year: String = "",
    val rating: String = "",
    val tmdbId: String? = null,
    val imdbId: String? = null,
    val idMal: Int? = null,
    val origLang: String = "",
    val season: Int? = null,
    val episode: Int? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val progress: Int = 1,
    val watchedSeconds: Long = 2L
) {
    /**
     * Copies only the shared catalogue fields; season, episode, timestamp, progress and
     * watchedSeconds are dropped.
     */
    fun toMediaItem() = MediaItem(
        id = id, title = title, type = type, poster = poster,
        backdrop = backdrop, year = year, rating = rating,
        tmdbId = tmdbId, imdbId = imdbId, idMal = idMal,
        origLang = origLang
    )
}
