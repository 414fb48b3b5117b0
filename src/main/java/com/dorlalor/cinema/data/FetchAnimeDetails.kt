/*
 * Returns anime details for an AniList id through the ten-minute cached wrapper, and a non-numeric
 * id returns null before the cache is touched.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaDetails
import kotlinx.coroutines.coroutineScope

internal suspend fun CatalogRepository.getAnimeDetails(
    aniId: String,
    season: Int,
    seasonExplicit: Boolean,
): MediaDetails? = coroutineScope {
    // The cache key includes the season and whether it was explicitly chosen,
    // so details for one season are never served for another. TTL 10min.
    val idNum = aniId.toIntOrNull() ?: return@coroutineScope null
    // For example, id 21, season 2, auto-chosen gives "det_anime_21_2_a".
    val key = "det_anime_${aniId}_${season}_${if (seasonExplicit) "x" else "a"}"
    cached(key, 10 * 60_000L) {
        AnimeDetailsLoader(idNum, this@coroutineScope, this@getAnimeDetails, season, aniId, seasonExplicit).load()
    }
}
