/*
 * Loads TMDB TV details, including the next and last episodes and networks, for a numeric id. A
 * blank or Hangul title is replaced by the English one where possible.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

/**
 * Any network or JSON error anywhere in the block yields null instead of throwing.
 */
internal suspend fun CatalogRepository.fetchDrakorDetails(id: Int): JSONObject? = runCatching {
    val url = "https://api.themoviedb.org/3/tv/$id?api_key=YOUR_TMDB_API_KEY&language=id-ID&append_to_response=next_episode_to_air,last_episode_to_air,networks"
    val json = JSONObject(http.getText(url, timeoutMs = 6000))
    val idName = json.optString("name", "")
    // Fall back to the English title when the localized one is blank or written in Hangul.
    if (idName.isBlank() || Regex("[\\uAC00-\\uD7AF]").containsMatchIn(idName)) {
        // A failed English lookup is caught on its own, so the Indonesian JSON is still returned.
        val en = runCatching {
            JSONObject(http.getText("https://api.themoviedb.org/3/tv/$id?api_key=YOUR_TMDB_API_KEY&language=en-US", timeoutMs = 4500))
        }.getOrNull()
        val enName = en?.optString("name", "").orEmpty()
        // If the English name is blank or also Hangul, the original name is kept, even when it is
        // blank.
        if (enName.isNotBlank() && !Regex("[\\uAC00-\\uD7AF]").containsMatchIn(enName)) json.put("name", enName)
    }
    json
}.getOrNull()
