/*
 * Searches AniList anime by title through a GraphQL POST, asking for at most six matches from the
 * first page, and returns the media array or null.
 */
package com.dorlalor.cinema.engine

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// The title is read from a shared reference when the lookup runs, not when it is created.
internal class AniListSearchLookup(private val title: Ref.ObjectRef<String>, private val aggregator: StreamAggregator) {
    suspend operator fun invoke(): JSONArray? {
        // The payload is built outside runCatching, so anything thrown while building it reaches
        // the caller instead of becoming null.
        val payload = JSONObject()
            .put("query", "query(\$s:String){Page(page:1,perPage:6){media(search:\$s,type:ANIME){id idMal format countryOfOrigin seasonYear title{romaji english native}}}}")
            .put("variables", JSONObject().put("s", title.element))
        return runCatching {
            // A non-2xx status, missing data, Page or media keys, malformed JSON or any thrown
            // error give null.
            aggregator.http.smartRequest(
                url = "https://graphql.anilist.co",
                method = "POST",
                body = payload.toString(),
                contentType = "application/json",
                timeoutMs = 5_000,
            ).takeIf { it.status in 200..299 }
                ?.let { JSONObject(it.text()).optJSONObject("data")?.optJSONObject("Page")?.optJSONArray("media") }
        }.getOrNull()
    }
}
