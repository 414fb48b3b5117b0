/*
 * Runs Nuvio plugins for titles with a tmdbId under a sixteen-second limit and logs either the
 * result counts or the timeout.
 */
package com.dorlalor.cinema.engine

import android.util.Log
import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.withTimeoutOrNull

suspend fun nuvioJob(aggregator: StreamAggregator, ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
    if (ctx.tmdbId == null) return Pair(emptyList(), emptyList())
    val r = withTimeoutOrNull(16_000) { nuvioStreams(aggregator, ctx) }
    // A null result means the timeout fired, and the 16s in the message mirrors the limit above.
    if (r == null) Log.w("EnigmaStream", "nuvioJob timed out after 16s for tmdb=${ctx.tmdbId}")
    else Log.i("EnigmaStream", "nuvioJob returned streams=${r.first.size}, subs=${r.second.size} for tmdb=${ctx.tmdbId}")
    return r ?: Pair(emptyList(), emptyList())
}
