/*
 * Immutable record that holds r, the used and positive window counts, and a span flag.
 */
package com.dorlalor.cinema.subtitle

data class DetailEval(
    val r: Double,
    val usedWins: Int,
    val posWins: Int,
    val spanOk: Boolean,
)
