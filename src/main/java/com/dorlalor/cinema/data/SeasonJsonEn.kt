/*
 * Downloads a season JSON, returning null when fetching or parsing fails.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

internal suspend fun CatalogRepository.fetchSeasonJsonEn(url: String): JSONObject? = runCatching { JSONObject(http.getText(url, timeoutMs = 6500)) }.getOrNull()
