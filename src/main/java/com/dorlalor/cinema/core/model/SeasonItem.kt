/*
 * Serializable season entry; name and episodeCount default to empty and zero.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SeasonItem(
    val seasonNumber: Int,
    val name: String = "",
    val episodeCount: Int = 0,
)
