/*
 * Resolves full details for a title by sending non-TMDB anime to the anime lookup and fetching
 * everything else from TMDB, keeping the result in a cache. Each TMDB fetch builds an Indonesian
 * and an English request for the same title and passes both to loadMediaDetails.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaDetails
import kotlinx.coroutines.coroutineScope

internal suspend fun CatalogRepository.getDetailsBody(type: String, source: String, id: String, season: Int, seasonExplicit: Boolean, tmdbMediaType: String?): MediaDetails? {
    if (type == "anime" && source != "tmdb") return getAnimeDetails(id, season, seasonExplicit)
    // Anime maps to "movie" only when tmdbMediaType is "movie", so a null media type means "tv";
    // any type other than "movie" or "anime", such as "series", also becomes "tv".
    val tmdbType = if (type == "movie" || (type == "anime" && tmdbMediaType == "movie")) "movie" else "tv"
    // Details are cached for ten minutes per type, TMDB type, id and season.
    return cached("det_${type}_${tmdbType}_${id}_${season}", 10 * 60_000L) {
        val urlId = "https://api.themoviedb.org/3/$tmdbType/$id?api_key=YOUR_TMDB_API_KEY&language=id-ID&append_to_response=credits,recommendations,similar,external_ids,release_dates,content_ratings"
        val urlEn = "https://api.themoviedb.org/3/$tmdbType/$id?api_key=YOUR_TMDB_API_KEY&language=en-US&append_to_response=credits,recommendations,similar,external_ids,release_dates,content_ratings"
        // coroutineScope lets loadMediaDetails start child coroutines, and it waits for all of
        // them to finish before the cached block returns.
        coroutineScope { loadMediaDetails(this@getDetailsBody, this, tmdbType, season, type, id, urlId, urlEn) }
    }
}
