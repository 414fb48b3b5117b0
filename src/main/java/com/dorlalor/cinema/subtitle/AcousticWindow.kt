package com.dorlalor.cinema.subtitle

/** A window of decoded audio: start, duration, envelope and its standard
 *  deviation. */
data class AcousticWindow(
    val start: Double,
    val dur: Double,
    val env: FloatArray,
    val std: Float,
)
