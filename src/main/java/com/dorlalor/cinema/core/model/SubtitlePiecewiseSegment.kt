/*
 * Plain value pairing the untilSec boundary with a bake scale and two offsets.
 */
package com.dorlalor.cinema.core.model

data class SubtitlePiecewiseSegment(
    val untilSec: Double,
    val bakeScale: Double,
    val bakeOffset: Double,
    val rawOffset: Double,
)
