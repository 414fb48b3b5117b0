/*
 * Fetches urlEn and parses it as JSON; any exception yields null.
 */
package com.dorlalor.cinema.data

import org.json.JSONObject

suspend fun CatalogRepository.fetchEnglishDetailsJson(urlEn: String): JSONObject? {
        return runCatching { JSONObject(http.getText(url = urlEn, timeoutMs = 8_000L)) }.getOrNull()
}
