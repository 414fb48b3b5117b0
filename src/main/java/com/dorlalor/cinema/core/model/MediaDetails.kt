/*
 * Holds one title's complete detail record as an immutable serializable value, from text fields
 * and external ids to cast, seasons, episodes, similar items and next-airing info.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

/**
 * Only id, title and type have no defaults, so decoding fails without them; any other missing key
 * becomes an empty string or list, null, or season 1.
 */
@Serializable
data class MediaDetails(
    val id: String,
    val title: String,
    val originalTitle: String = "",
    val tagline: String = "",
    val ageRating: String = "",
    val format: String = "",
    val type: String,
    val poster: String = "",
    val backdrop: String = "",
    val year: String = "",
    val rating: String = "",
    val runtime: String = "",
    val status: String = "",
    val synopsis: String = "",
    val genres: List<String> = emptyList(),
    val studios: String = "",
    val tmdbId: String? = null,
    val imdbId: String? = null,
    val idMal: Int? = null,
    val origLang: String = "",
    val cast: List<CastMember> = emptyList(),
    val seasons: List<SeasonItem> = emptyList(),
    val episodes: List<EpisodeItem> = emptyList(),
    val similar: List<MediaItem> = emptyList(),
    val nextAiring: NextAiringInfo? = null,
    val currentSeason: Int = 1
)
