/*
 * Downloads a season JSON within 6.5 seconds; any failure yields null.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

internal suspend fun CatalogRepository.fetchSeasonJsonId(url: String): JSONObject? = runCatching {
    JSONObject(http.getText(url, timeoutMs = 6500))
}.getOrNull()
