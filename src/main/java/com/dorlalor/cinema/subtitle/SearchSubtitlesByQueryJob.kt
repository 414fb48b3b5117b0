/*
 * Searches a REST subtitle service by free-text title for Indonesian and English tracks. Both
 * language requests run in parallel. A failed or non-2xx request counts as an empty list. Results
 * are merged only after both finish, so the map is written by one coroutine. The method returns
 * one track per canonical key, best score first.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class SearchSubtitlesByQueryJob(
    private val query: String,
    private val isSeries: Boolean,
    private val episode: Int,
    private val season: Int,
    private val repository: SubtitleRepository,
) {
    suspend fun run(): List<SubtitleTrack> {
        val trimmed = query.trim()
        // A blank query or one shorter than two characters after trimming returns an empty list
        // without any request.
        if (trimmed.length < 2) return emptyList()
        // Spaces are sent as %20 instead of the form-encoding plus, so "the matrix" becomes
        // "the%20matrix".
        val q = URLEncoder.encode(trimmed, "UTF-8").replace("+", "%20")
        val seen = mutableMapOf<String, SubtitleTrack>()
        // For series, the episode segment goes before the query and the season segment after it;
        // for films both are empty.
        val epSeg = if (isSeries) "/episode-$episode" else ""
        val seasonSeg = if (isSeries) "/season-$season" else ""
        try {
            coroutineScope {
            val langResults = listOf("ind", "eng").map { subLang ->
                async {
                    try {
                        val url = "https://rest.opensubtitles.org/search$epSeg/query-$q$seasonSeg/sublanguageid-$subLang"
                        val hdrs = mapOf("X-User-Agent" to "TemporaryUserAgent", "Accept" to "application/json")
                        val resp = repository.http.smartRequest(url, headers = hdrs, timeoutMs = 5500L)
                        if (resp.status in 200..299) repository.parseOpenSubRestArray(resp.text(), season, episode, isSeries, isSeries) else emptyList()
                    } catch (_: Throwable) {
                        emptyList<SubtitleTrack>()
                    }
                }
            }.awaitAll()
                langResults.flatten().forEach { t ->
                    val key = repository.run { t.canonicalTrackKey() }
                    // A duplicate key replaces the kept track only on a strictly higher score, so
                    // on a tie the earlier one stays, Indonesian before English.
                    if (seen[key] == null || t.score > seen[key]!!.score) seen[key] = t
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller still sees it; other failures fall through
            // and return what was collected.
            throw e
        } catch (_: Throwable) {
            // Keep whatever tracks were collected before the failure.
        }
        return seen.values.sortedByDescending { it.score }
    }
}
