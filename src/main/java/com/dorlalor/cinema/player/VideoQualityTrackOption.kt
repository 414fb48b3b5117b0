/*
 * Describes one video track option by size, bitrate, group and track position, and selection.
 */
package com.dorlalor.cinema.player

data class VideoQualityTrackOption(
    val id: String,
    val label: String,
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val groupIndex: Int,
    val trackIndex: Int,
    val isSelected: Boolean,
)
