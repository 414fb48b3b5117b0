/*
 * Fetches an episode's subtitle list as a JSON array, returning null on any failure.
 */
package com.dorlalor.cinema.engine

import org.json.JSONArray

internal suspend fun Extractors.fetchKissKhSubtitles(
    sKey: String?,
    epId: String,
    kHeaders: Map<String, String>,
): JSONArray? {
    // A null or blank key avoids any network call.
    if (sKey.isNullOrBlank()) return null
    return runCatching {
        JSONArray(http.getText("https://kisskh.ovh/api/Sub/$epId?kkey=${enc(sKey)}", kHeaders, 4_200L))
    }.getOrNull()
}
