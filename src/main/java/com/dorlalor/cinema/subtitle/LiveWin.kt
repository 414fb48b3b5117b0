/*
 * Private record pairing a run of live samples with an envelope and its std.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.player.LiveAcousticSample

/**
 * Generated equals and hashCode compare env by array reference, not by contents.
 */
private data class LiveWin(val run: List<LiveAcousticSample>, val env: FloatArray, val std: Float)
