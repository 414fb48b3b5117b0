/*
 * Starts one probe per candidate, all concurrently on the IO dispatcher, with the shared semaphore
 * limiting how many verify at the same time. Results keep the input order, and null results such
 * as timeouts are dropped.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class AllCandidatesProbe(private val nonP2P: List<StreamCandidate>, private val semaphore: Semaphore, private val aggregator: StreamAggregator, private val context: MediaContext) {
    /**
     * As an extension on the caller's scope, the async children belong to that scope, and awaitAll
     * fails as soon as any child throws.
     */
    suspend fun CoroutineScope.probeAll(): List<Pair<StreamCandidate, List<SubtitleTrack>>> {
        return nonP2P.map { candidate ->
            async(Dispatchers.IO) {
                CandidateProbe(semaphore = semaphore, aggregator = aggregator, candidate = candidate, context = context).invoke()
            }
        }.awaitAll().filterNotNull()
    }
}
