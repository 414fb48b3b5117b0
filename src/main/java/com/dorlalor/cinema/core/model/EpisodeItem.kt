/*
 * Serializable episode record where only episodeNumber is required, text fields default to empty
 * strings, and released defaults to true.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeItem(
    val episodeNumber: Int,
    val name: String = "",
    val overview: String = "",
    val stillUrl: String = "",
    val airDate: String = "",
    val released: Boolean = true,
    val duration: String = "",
    val rating: String = ""
)
