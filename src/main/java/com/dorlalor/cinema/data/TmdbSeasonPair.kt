/*
 * Builds both localized season URLs and pairs the results, Indonesian first, English second.
 */
package com.dorlalor.cinema.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** Fetches a TMDB season in both id-ID and en-US, in parallel. */
internal suspend fun CatalogRepository.fetchTmdbSeasonPair(tvId: String, season: Int): Pair<JSONObject?, JSONObject?> = coroutineScope {
    val idUrl = "https://api.themoviedb.org/3/tv/$tvId/season/$season?api_key=YOUR_TMDB_API_KEY&language=id-ID"
    val enUrl = "https://api.themoviedb.org/3/tv/$tvId/season/$season?api_key=YOUR_TMDB_API_KEY&language=en-US"
    val idD = async { fetchSeasonJsonId(idUrl) }
    val enD = async { fetchSeasonJsonEn(enUrl) }
    // Each fetch swallows its own failure, so either side can be null without cancelling the
    // other.
    idD.await() to enD.await()
}
