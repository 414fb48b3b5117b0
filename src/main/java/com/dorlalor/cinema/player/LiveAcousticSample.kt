/*
 * Pairs one rms value with its tSec time as an immutable record.
 */
package com.dorlalor.cinema.player

data class LiveAcousticSample(
    val tSec: Double,
    val rms: Float,
)
