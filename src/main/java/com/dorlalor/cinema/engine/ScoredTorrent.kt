/*
 * Links a stream candidate to an integer score for ranking.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate

internal data class ScoredTorrent(
    val score: Int,
    val stream: StreamCandidate
)
