/*
 * Describes one scheduled anime episode with its media, airing times, countdown and status flags,
 * serializable through kotlinx.serialization.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AnimeScheduleItem(
    val media: MediaItem,
    val episode: Int,
    val airingAt: Long,
    val airingTimeWib: String,
    val timeUntilAiring: Long,
    val isAired: Boolean,
    val isStreamReady: Boolean = false,
    val statusLabel: String,
    val studio: String = ""
)
