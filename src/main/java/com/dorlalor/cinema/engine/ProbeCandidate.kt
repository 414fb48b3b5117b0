package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack

/** Verifies one candidate against the media's original language. */
internal suspend fun probeCandidate(
    aggregator: StreamAggregator,
    candidate: StreamCandidate,
    ctx: MediaContext
): Pair<StreamCandidate, List<SubtitleTrack>> =
    aggregator.verifyCandidate(candidate, ctx.origLang)
