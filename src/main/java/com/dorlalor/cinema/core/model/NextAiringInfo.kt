/*
 * Serializable record pairing an episode number with airingAtSec and timeUntilSec, both Long
 * values.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NextAiringInfo(
    val episode: Int,
    val airingAtSec: Long,
    val timeUntilSec: Long,
)
