/*
 * Private record of one scale candidate, with window counts, span check and margin.
 */
package com.dorlalor.cinema.subtitle

private data class ScaleSearch(
    val scale: Double, val off: Double, val r: Double,
    val posWins: Int, val usedWins: Int, val spanOk: Boolean, val margin: Double,
)
