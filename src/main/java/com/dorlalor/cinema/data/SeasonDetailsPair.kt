/*
 * Delegates to fetchTmdbSeasonPair with the same id and season number.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

suspend fun CatalogRepository.fetchSeasonDetailsPair(id: String, season: Int): Pair<JSONObject?, JSONObject?>? =
    fetchTmdbSeasonPair(id, season)
