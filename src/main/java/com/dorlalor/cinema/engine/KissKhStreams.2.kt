/*
 * Hands KissKH extraction to the aggregator's extractors, while kissKhJob supplies the gating and
 * timeout around this call.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack

suspend fun kissKhStreams(aggregator: StreamAggregator, ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
        return aggregator.extractors.extractKissKH(ctx)
    }
