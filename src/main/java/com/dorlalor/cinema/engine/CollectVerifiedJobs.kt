/*
 * Starts five source lookups concurrently in the caller's scope and waits for all of them,
 * returning one pair of stream candidates and subtitle tracks per source, in the fixed order
 * Nuvio, Megaplay, KissKh, Otakudesu, Torrentio.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.collectVerifiedJobs(
    ctx: MediaContext,
    aggregator: StreamAggregator
): List<Pair<List<StreamCandidate>, List<SubtitleTrack>>> {
    val nuvio = async { nuvioJob(aggregator, ctx) }
    val megaplay = async { megaplayJob(aggregator, ctx) }
    val kissKh = async { kissKhJob(aggregator, ctx) }
    val otaku = async {
        // Otakudesu only serves anime series, not anime movies
        if (!ctx.isAnime || ctx.isAnimeMovie) {
            // The skipped branch still returns an empty pair, so the result always keeps five
            // slots.
            return@async emptyList<StreamCandidate>() to emptyList<SubtitleTrack>()
        }
        // On timeout withTimeoutOrNull yields null, and the elvis substitutes an empty pair
        // instead of throwing.
        withTimeoutOrNull(10000L) {
            aggregator.extractors.extractOtakudesuDirect(ctx)
        } ?: (emptyList<StreamCandidate>() to emptyList<SubtitleTrack>())
    }
    val torrentio = async {
        // Torrentio lookups need an IMDb id
        if (ctx.imdbId == null) {
            return@async emptyList<StreamCandidate>() to emptyList<SubtitleTrack>()
        }
        withTimeoutOrNull(9000L) {
            aggregator.extractors.extractTorrentio(ctx)
        } ?: (emptyList<StreamCandidate>() to emptyList<SubtitleTrack>())
    }

    // awaitAll keeps the list order, and if any job throws, the exception propagates to the
    // caller.
    return listOf(nuvio, megaplay, kissKh, otaku, torrentio).awaitAll()
}
