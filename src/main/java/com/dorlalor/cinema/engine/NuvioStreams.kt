/*
 * Maps the media context onto the arguments of the aggregator's Nuvio plugin runner, passing
 * "movie" for films, anime films included, and "tv" otherwise.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack

suspend fun nuvioStreams(aggregator: StreamAggregator, ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
        return aggregator.nuvio.runPlugins(
            ctx.tmdbId, if (ctx.isMovie || ctx.isAnimeMovie) "movie" else "tv",
            ctx.season, ctx.ep, ctx.origLang,
            ctx.title, ctx.isAnime, ctx.year
        )
    }
