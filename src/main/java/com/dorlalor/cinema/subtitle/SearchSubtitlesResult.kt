/*
 * Merges subtitle tracks from four places into one map keyed by canonical track key: the caller's
 * provider list, a time-limited search cache, a fallback search and a title query. Only the
 * highest-scored track is kept for each key. Provider tracks are scored and seeded first, so later
 * sources replace them only by scoring higher. Top Indonesian candidates then get their URLs
 * resolved in parallel under a time limit. External results are cached, and the list comes back
 * sorted by score, highest first. Any failure other than cancellation returns what was gathered so
 * far.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SubtitleRepository.searchSubtitlesResult(
        type: String,
        isAnimeMovie: Boolean,
        imdbId: String?,
        season: Int,
        episode: Int,
        title: String?,
        providerSubs: List<SubtitleTrack>,
        altTitle: String?,
        year: String?
): List<SubtitleTrack> =
        coroutineScope {
            // Insertion-ordered map keyed by canonicalTrackKey, so the same track found by several
            // sources collapses into one entry.
            val result = linkedMapOf<String, SubtitleTrack>()
            try {
                val isMovieLike = type == "movie" || isAnimeMovie
                // Only ids beginning with "tt" are kept; any other id becomes null, both in the
                // cache key and in the later title-query decision.
                val cleanId = imdbId?.takeIf { it.startsWith("tt") }
                val digitsOnly = cleanId?.removePrefix("tt")
                val cleanTitle = title?.lowercase()?.trim()
                // The key covers type, id, season, episode, movie-likeness and normalized title
                // but not altTitle, year or providerSubs, so calls differing only in those share a
                // cache entry.
                val cacheKey =
                        "$type|${cleanId.orEmpty()}|$season|$episode|$isMovieLike|${cleanTitle.orEmpty()}"

                fun upsert(map: LinkedHashMap<String, SubtitleTrack>, track: SubtitleTrack) {
                    val key = canonicalTrackKey(track)
                    val current = map[key]
                    // Ties keep the earlier track, so an equal score never displaces a provider
                    // seed.
                    if (current == null || track.score > current.score) {
                        map[key] = track
                    }
                }
                fun upsertExt(
                        extMap: LinkedHashMap<String, SubtitleTrack>,
                        combinedMap: LinkedHashMap<String, SubtitleTrack>,
                        track: SubtitleTrack
                ) {
                    // Each map is updated on its own, so a track can win in the external map yet
                    // lose to a stronger entry in the combined one.
                    upsert(extMap, track)
                    val key = canonicalTrackKey(track)
                    val current = combinedMap[key]
                    if (current == null || track.score > current.score) {
                        combinedMap[key] = track
                    }
                }

                // 1. Seed dari provider subs
                for (track in providerSubs) {
                    val rawLabel = "${track.lang} ${track.label} ${track.name}".lowercase()
                    // Malay tracks are dropped before the language checks, even if their label
                    // also matches the Indonesian pattern.
                    if (SubtitleRepository.isMalayLabelOrCode(track.lang, rawLabel)) continue

                    // Word boundaries prevent matches inside longer words; for example "hindi"
                    // does not count as "ind".
                    val isInd = rawLabel.contains(Regex("\\b(?:ind|id|indo|indonesian)\\b"))
                    val isEng = rawLabel.contains(Regex("\\b(?:eng|en|english)\\b"))
                    // Only Indonesian or English tracks are seeded
                    if (!isInd && !isEng) continue

                    val isFull = rawLabel.contains("full dialogue") || rawLabel.contains("english 2")
                    val isSign =
                            rawLabel.contains("signs & songs") ||
                                    rawLabel.contains("signs and songs") ||
                                    rawLabel.contains("signs")

                    // Indonesian takes precedence when a label matches both languages. For
                    // example, an Indonesian track from Vidlink scores 120+30=150. An English
                    // "full dialogue" track from another provider scores 70+40+25=135. An English
                    // signs track scores 70-60+25=35.
                    val baseScore =
                            when {
                                isInd -> 120
                                isEng ->
                                        70 +
                                                when {
                                                    isFull -> 40
                                                    isSign -> -60
                                                    else -> 0
                                                }
                                else -> 20
                            }
                    val sourceTag = if (isInd) "id" else "ext"
                    val bonus =
                            if (track.provider.equals("Vidlink", true) ||
                                            track.provider.equals("WEB-DL", true)
                            )
                                    30
                            else 25
                    upsert(
                            result,
                            track.copy(
                                    sourceType = sourceTag,
                                    isIndo = isInd,
                                    needsTranslation = !isInd,
                                    score = baseScore + bonus
                            )
                    )
                }

                // Each entry pairs a timestamp with a track list. A non-empty entry younger than
                // five minutes is merged into the seeds and returned at once, skipping search and
                // URL extraction.
                searchCache[cacheKey]?.let { cached ->
                    if (System.currentTimeMillis() - cached.first < 300_000L &&
                                    cached.second.isNotEmpty()
                    ) {
                        for (track in cached.second) upsert(result, track)
                        return@coroutineScope result.values.sortedByDescending { it.score }
                    }
                }

                val extSubtitles = linkedMapOf<String, SubtitleTrack>()
                // The nested scope waits for every coroutine fallbackSearch starts, so the
                // Indonesian check below sees its results.
                coroutineScope {
                    searchSubtitleProviders(
                            cleanImdb = cleanId,
                            imdbNum = digitsOnly,
                            isMovie = isMovieLike,
                            title = title,
                            repository = this@searchSubtitlesResult,
                            season = season,
                            episode = episode,
                            type = type,
                            altTitle = altTitle,
                            year = year,
                            extMerged = extSubtitles,
                            merged = result
                    )
                }

                val hasInd = result.values.any { it.isIndo }
                // The title query is skipped only when an Indonesian track exists and a valid id
                // was given; if the query throws, it counts as no results.
                if (!(hasInd && cleanId != null) && !title.isNullOrBlank()) {
                    val queryResults =
                            runCatching { searchSubtitlesByQuery(title, season, episode, !isMovieLike) }
                                    .getOrDefault(emptyList())
                    for (sub in queryResults) {
                        upsertExt(extSubtitles, result, sub)
                    }
                }

                // 3. Extract URL for top Indo candidates
                val topToExtract = result.values.filter { it.isIndo }.sortedByDescending { it.score }.take(10)
                if (topToExtract.isNotEmpty()) {
                    val extractions =
                            withTimeoutOrNull(5200L) {
                                topToExtract
                                        .map { track ->
                                            async {
                                                val updated = ensureTrackUrl(track)
                                                // The key comes from the original track, so the
                                                // existing entry is replaced even if the updated
                                                // track would key differently.
                                                canonicalTrackKey(track) to updated
                                            }
                                        }
                                        .awaitAll()
                            }
                                    ?: emptyList()

                    for ((key, updated) in extractions) {
                        // A null result means no usable URL, so the candidate is removed from both
                        // maps.
                        if (updated == null) {
                            result.remove(key)
                            extSubtitles.remove(key)
                            continue
                        }
                        result[key] = updated
                        if (extSubtitles.containsKey(key)) extSubtitles[key] = updated
                    }
                }

                if (extSubtitles.isNotEmpty()) {
                    // At 40 entries, the first key in the map's iteration order is evicted before
                    // the new entry is stored.
                    if (searchCache.size >= 40) {
                        searchCache
                                .keys
                                .firstOrNull()
                                ?.let { searchCache.remove(it) }
                    }
                    // Only external results are cached; provider seeds come with each call.
                    searchCache[cacheKey] =
                            System.currentTimeMillis() to extSubtitles.values.toList()
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation working; every other error falls through
                // to return the partial results.
                throw e
            } catch (e: Throwable) {
                // Fall back to whatever has been collected so far
            }
            result.values.sortedByDescending { it.score }
        }
