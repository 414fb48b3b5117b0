/*
 * Fetches the cross-site ID mapping for an AniList id as a JSON object, with a 5-second timeout.
 */
package com.dorlalor.cinema.engine

import org.json.JSONObject

internal class ArmIdsLookup(private val aggregator: StreamAggregator, private val id: String) {
    suspend operator fun invoke(): JSONObject? {
        return runCatching {
            // The id passes through aggregator.enc before it joins the query, and any thrown error
            // gives null.
            JSONObject(aggregator.http.getText("https://arm.haglund.dev/api/v2/ids?source=anilist&id=${aggregator.enc(id)}", timeoutMs = 5_000))
        }.getOrNull()
    }
}
