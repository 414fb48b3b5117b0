/*
 * Serializable value holding one subtitle's text with its start and end times.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleCue(
    val start: Double,
    val end: Double,
    val text: String,
)
