/*
 * Carries an acoustic solve outcome; defaults give offset 0.0, scale 1.0, zero scores and bins,
 * and null segments, so only ok and locked are required.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitlePiecewiseSegment

data class AcousticSolveResult(
    val ok: Boolean,
    val locked: Boolean,
    val isPiecewise: Boolean = false,
    val piecewiseSegments: List<SubtitlePiecewiseSegment>? = null,
    val bestOffset: Double = 0.0,
    val bestScale: Double = 1.0,
    val bestR: Double = 0.0,
    val zeroR: Double = 0.0,
    val margin: Double = 0.0,
    val bins: Int = 0,
)
