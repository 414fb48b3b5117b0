/*
 * Fetches urlId and parses it as JSON; any exception yields null.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

suspend fun CatalogRepository.fetchIndonesianDetailsJson(urlId: String): JSONObject? {
        return runCatching { JSONObject(http.getText(url = urlId, timeoutMs = 8_000L)) }.getOrNull()
}
