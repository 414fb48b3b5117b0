/*
 * Serializable genre record with a name, a slug, and an optional numeric tmdbId that defaults to
 * null.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GenreOption(
    val name: String,
    val slug: String,
    val tmdbId: Int? = null,
)
