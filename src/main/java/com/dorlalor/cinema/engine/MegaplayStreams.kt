/*
 * Hands Megaplay anime extraction to the aggregator's extractors, while megaplayJob adds the malId
 * check and timeout.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack

suspend fun megaplayStreams(aggregator: StreamAggregator, ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
        return aggregator.extractors.extractMegaplayAnime(ctx)
    }
