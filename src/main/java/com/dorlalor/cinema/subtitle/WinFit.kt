/*
 * Private record pairing an AcousticWindow with fitted values and a divergence flag.
 */
package com.dorlalor.cinema.subtitle

private data class WinFit(
    val w: AcousticWindow, val rg: Double,
    val fO: Double, val fR: Double, val divergent: Boolean,
)
