/*
 * Searches two sources at once on the IO dispatcher and merges their results into anime, movie,
 * drama and series lists, each sorted by how closely titles match the query.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class CatalogRepository {

    // ── Search — AniD + TMDB combined ───────────────────────────
    suspend fun searchAll(q: String): SearchBundle = withContext(Dispatchers.IO) {
        val clean = q.trim()
        // Trimmed queries under two characters, blank ones included, return an empty bundle with
        // no lookups.
        if (clean.length < 2) return@withContext SearchBundle()

        // Both lookups start before either is awaited, so they run concurrently.
        coroutineScope {
            val aniDeferred  = async { searchAniD(clean) }
            val tmdbDeferred = async { fetchTmdbList("search/multi?include_adult=false&query=${enc(clean)}") }

            val anichinList = aniDeferred.await()
            val tmdbList    = tmdbDeferred.await()

            val tmdbAnime = tmdbList.filter { it.type == "anime" }
            val tmdbAnimeByTitle = tmdbAnime.associateBy { it.title.trim().lowercase() }

            // Take the TMDB id from a TMDB anime with the same title when the item has none
            val anichinWithIds = anichinList.map {
                val match = tmdbAnimeByTitle[it.title.trim().lowercase()]
                // Uses the match's id when its tmdbId is null; items that already have a tmdbId
                // are kept unchanged.
                if (match != null && it.tmdbId == null) it.copy(tmdbId = match.tmdbId ?: match.id) else it
            }

            // distinctBy keeps the first item per normalized title, so AniD entries win over TMDB
            // ones.
            val animeRaw = (anichinWithIds + tmdbAnime)
                .distinctBy { it.title.trim().lowercase() }
                .sortedByDescending { relevance(it, clean) }

            val movies = tmdbList
                .filter { it.type == "movie" }
                .sortedByDescending { relevance(it, clean) }

            // Drama and series split the non-movie, non-anime items by type and origLang, so no
            // item falls in both.
            val drakor = tmdbList
                .filter { it.type != "movie" && it.type != "anime" && (it.type == "drakor" || it.type == "drachin" || it.origLang in setOf("ko", "zh", "th", "ja")) }
                .sortedByDescending { relevance(it, clean) }

            val series = tmdbList
                .filter { it.type != "movie" && it.type != "anime" && it.type != "drakor" && it.type != "drachin" && it.origLang !in setOf("ko", "zh", "th", "ja") }
                .sortedByDescending { relevance(it, clean) }

            SearchBundle(
                anime  = animeRaw,
                movies = movies,
                drakor = drakor,
                series = series,
            )
        }
    }

    /**
     * Scores exact 3, prefix 2, substring 1, else 0, ignoring case; query "one" gives "One Piece"
     * 2.
     */
    private fun relevance(m: MediaItem, q: String): Int {
        val t = m.title.lowercase()
        val needle = q.lowercase()
        return when {
            t == needle -> 3
            t.startsWith(needle) -> 2
            t.contains(needle) -> 1
            else -> 0
        }
    }

}
