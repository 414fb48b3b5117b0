/*
 * Describes one audio track option by label and language, its group and track position, and
 * selection.
 */
package com.dorlalor.cinema.player

data class AudioTrackOption(
    val id: String,
    val label: String,
    val language: String,
    val groupIndex: Int,
    val trackIndex: Int,
    val isSelected: Boolean,
)
