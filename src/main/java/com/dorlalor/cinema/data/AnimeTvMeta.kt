/*
 * Fetches TV details with content ratings appended to the same response; failures yield null.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

internal suspend fun CatalogRepository.fetchAnimeTvMeta(tmdbId: String?): JSONObject? {
    return runCatching { JSONObject(http.getText("https://api.themoviedb.org/3/tv/$tmdbId?api_key=YOUR_TMDB_API_KEY&append_to_response=content_ratings", timeoutMs = 6000)) }.getOrNull()
}
