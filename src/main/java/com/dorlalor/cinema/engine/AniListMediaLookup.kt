/*
 * Fetches one anime's AniList media record by id as a GraphQL POST through the aggregator's HTTP
 * client and returns the Media object or null.
 */
package com.dorlalor.cinema.engine

import org.json.JSONObject

internal class AniListMediaLookup(private val id: String, private val aggregator: StreamAggregator) {
    suspend operator fun invoke(): JSONObject? {
        return runCatching {
            // An id that does not parse as an integer is sent as 0.
            val payload = JSONObject()
                .put("query", "query(\$id:Int){Media(id:\$id,type:ANIME){id idMal format countryOfOrigin seasonYear title{romaji english native}}}")
                .put("variables", JSONObject().put("id", id.toIntOrNull() ?: 0))
            // A non-2xx status, missing data or Media keys, malformed JSON or any thrown error all
            // end as null through runCatching.
            aggregator.http.smartRequest(
                url = "https://graphql.anilist.co",
                method = "POST",
                body = payload.toString(),
                contentType = "application/json",
                timeoutMs = 5_000,
            ).takeIf { it.status in 200..299 }
                ?.let { JSONObject(it.text()).optJSONObject("data")?.optJSONObject("Media") }
        }.getOrNull()
    }
}
