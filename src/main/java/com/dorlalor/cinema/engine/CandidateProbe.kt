/*
 * Probes one stream candidate while holding a shared semaphore permit and under a time cap. It
 * returns the candidate paired with its subtitle tracks, or null.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

internal class CandidateProbe(private val semaphore: Semaphore, private val aggregator: StreamAggregator, private val candidate: StreamCandidate, private val context: MediaContext) {
    suspend operator fun invoke(): Pair<StreamCandidate, List<SubtitleTrack>>? {
        // acquire suspends until a permit is free, so the semaphore's size bounds how many probes
        // run at once.
        semaphore.acquire()
        return try {
            // If verification takes longer than 12.5 seconds, the result is null instead of an
            // exception.
            withTimeoutOrNull(12500L) {
                probeCandidate(aggregator = aggregator, candidate = candidate, ctx = context)
            }
        } finally {
            semaphore.release()
        }
    }
}
