/*
 * Gates KissKH extraction on the media context and caps it at ten seconds, so skipped or timed-out
 * runs yield empty streams and subtitles.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.withTimeoutOrNull

// KissKH is only queried for non-anime series that are dramas or in an East/Southeast Asian language.
suspend fun kissKhJob(aggregator: StreamAggregator, ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
    // For example, a non-anime series with origLang "th" passes even when isDrakor is false.
    return if (ctx.isAnime || ctx.isMovie || (!ctx.isDrakor && ctx.origLang !in setOf("ko","ja","zh","th"))) {
        Pair(emptyList(), emptyList())
    } else {
        withTimeoutOrNull(10_000) { kissKhStreams(aggregator, ctx) } ?: Pair(emptyList(), emptyList())
    }
}
