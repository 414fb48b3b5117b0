/*
 * Runs Megaplay anime extraction only for anime with a malId, within ten seconds, and otherwise or
 * on timeout returns empty streams and subtitles.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.withTimeoutOrNull

suspend fun megaplayJob(aggregator: StreamAggregator, ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
    return if (!ctx.isAnime || ctx.malId == null) Pair(emptyList(), emptyList())
    else withTimeoutOrNull(10_000) { megaplayStreams(aggregator, ctx) } ?: Pair(emptyList(), emptyList())
}
