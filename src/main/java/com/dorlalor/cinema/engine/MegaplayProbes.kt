/*
 * Probes every eligible mirror concurrently in the caller's scope by sending a HEAD request to its
 * "file" URL with the play headers. It returns each mirror paired with its reported size, in the
 * same order as the input list.
 */
package com.dorlalor.cinema.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

class MegaplayProbes(
    private val eligible: List<JSONObject>,
    private val extractors: Extractors,
    private val playHeaders: Map<String, String>
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<JSONObject, Long>> =
        eligible.map { mirror ->
            scope.async {
                // Sonda HEAD: tamaño según content-length, 0 si falla o no es 200.
                val size = runCatching {
                    val h = extractors.http.smartRequest(
                        mirror.optString("file"), "HEAD", playHeaders, timeoutMs = 3200L
                    )
                    // A 200 response with a missing or non-numeric content-length also yields 0.
                    if (h.status == 200) h.headers["content-length"]?.toLongOrNull() ?: 0L else 0L
                }.getOrDefault(0L)
                mirror to size
            }
        }.awaitAll()
}
