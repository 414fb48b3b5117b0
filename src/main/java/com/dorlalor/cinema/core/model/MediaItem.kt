/*
 * Holds one media entry as an immutable value that kotlinx.serialization can encode and decode,
 * with only id, title and type required.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

/**
 * Every other property has a default, so input missing those keys still decodes, and the nullable
 * external ids stay null when absent.
 */
@Serializable
data class MediaItem(
    val id: String,
    val title: String,
    val type: String,
    val poster: String = "",
    val backdrop: String = "",
    val year: String = "",
    val rating: String = "",
    val synopsis: String = "",
    val genres: List<String> = emptyList(),
    val status: String = "",
    val episodesCount: Int? = null,
    val tmdbId: String? = null,
    val imdbId: String? = null,
    val idMal: Int? = null,
    val origLang: String = "",
    val isAdult: Boolean = false,
    val source: String = "",
    val tmdbMediaType: String = ""
)
