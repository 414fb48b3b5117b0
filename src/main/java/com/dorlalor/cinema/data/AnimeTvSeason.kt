/*
 * Delegates to fetchTmdbSeasonPair; a null tmdbId throws instead of returning nulls.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

internal suspend fun CatalogRepository.fetchAnimeTvSeason(tmdbId: String?, season: Int): Pair<JSONObject?, JSONObject?> =
    fetchTmdbSeasonPair(tmdbId!!, season)
