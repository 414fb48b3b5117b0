/*
 * Builds the anime detail page's season list and episode list and returns nothing, so the caller
 * must read the Ref cells afterwards. The show metadata and the episodes of the requested season
 * are fetched at the same time. The metadata fills the age rating, the season list and a
 * per-season air-year map. When the caller did not choose a season, the title or year hints may
 * move resolvedSeason to another season. The episodes of the final season are then parsed and get
 * a new released flag and a fallback duration.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.NextAiringInfo
import com.dorlalor.cinema.core.model.SeasonItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/**
 * Anime season metadata + episode list build for the anime detail page. The TMDB show
 * metadata and the season episodes are requested concurrently; the results are written
 * into the `Ref.ObjectRef`/`Ref.IntRef` cells the caller reads back after we return.
 */
internal suspend fun CoroutineScope.animeDetailsSeasonLookup(
    tmdbAgeRating: Ref.ObjectRef<String?>,
    repository: CatalogRepository,
    seasonsList: Ref.ObjectRef<List<SeasonItem>>,
    seasonExplicit: Boolean,
    season: Int,
    title: String,
    origTitle: String,
    aniYear: Int?,
    resolvedSeason: Ref.IntRef,
    tmdbId: Ref.ObjectRef<String?>,
    today: String,
    backdrop: String,
    nextAir: NextAiringInfo?,
    bridgedEpisodes: Ref.ObjectRef<List<EpisodeItem>>,
    statusStr: String,
    isNotYetAired: Boolean,
    nowSec: Long,
    nextEp: Int,
    dur: Int,
) {
    // Season list from the TMDB show metadata, plus each season's air year
    // (the first 4 chars of air_date) and its episode_count.
    val airYearBySeason = HashMap<Int, String>()
    // Both requests start before either is awaited so they overlap, and the season request assumes
    // the requested season, which may be replaced below.
    val metaFetch = async { repository.fetchAnimeTvMeta(tmdbId.element) }
    val seasonFetch = async { repository.fetchTmdbSeasonPair(tmdbId.element!!, season) }
    // A null result leaves tmdbAgeRating and seasonsList with the caller's values.
    val meta = metaFetch.await()
    if (meta != null) {
        tmdbAgeRating.element = repository.extractTmdbAgeRating(meta, false)
        val arr = meta.optJSONArray("seasons")
        if (arr != null) {
            val tmdbSeasons = mutableListOf<SeasonItem>()
            val n = arr.length()
            for (i in 0 until n) {
                val s = arr.optJSONObject(i) ?: continue
                val sNum = s.optInt("season_number", 0)
                // Season 0 and entries with no season_number (which default to 0) are skipped.
                if (sNum <= 0) continue
                val air = CatalogRepository.cleanStr(s, "air_date")
                // For example, "2021-10-03" stores "2021"; a date shorter than four characters
                // adds nothing, so that season can never match by year.
                if (air.length >= 4) airYearBySeason[sNum] = air.take(4)
                val sName = CatalogRepository.cleanStr(s, "name").ifBlank { "Season $sNum" }
                val epCount = s.optInt("episode_count", 0)
                tmdbSeasons.add(SeasonItem(sNum, sName, epCount))
            }
            // An empty result keeps the caller's season list.
            if (tmdbSeasons.isNotEmpty()) seasonsList.element = tmdbSeasons
        }
    }

    // Season auto-discovery when the caller didn't explicitly pick a season
    // and TMDB lists several: prefer the season whose air year matches
    // AniList's start year, then a season number found in the title, then
    // the last season for a "final season" title.
    if (!seasonExplicit && season == 1 && seasonsList.element.size > 1) {
        // The title and the original title are joined so that a hint in either one counts.
        val titleBlob = (title + " " + origTitle).lowercase()
        // For example, aniYear 2021 with season 3 airing in "2021" gives 3; when aniYear is null
        // this step is skipped.
        val yearMatch: Int? = aniYear?.let { ay ->
            seasonsList.element.firstOrNull { airYearBySeason[it.seasonNumber] == ay.toString() }?.seasonNumber
        }
        // Group 1 catches "season 2", "part 2" or "cour 2", group 2 catches "2nd season", and
        // group 3 catches a roman numeral at the end of either title; only the first match is used.
        val sxxPat = Regex(
            "(?:season|part|cour)\\s*(\\d+)|\\b(\\d+)(?:nd|rd|th)\\s+season\\b|\\b(ii|iii|iv|v)\\s*$",
            RegexOption.IGNORE_CASE,
        )
        val tailNum = (sxxPat.find(title) ?: sxxPat.find(origTitle))?.let { m ->
            val roman = m.groupValues[3].lowercase()
            // Group 3 is empty when another branch matched, so the else branch reads the digit
            // groups.
            when (roman) {
                "ii" -> 2
                "iii" -> 3
                "iv" -> 4
                "v" -> 5
                else -> m.groupValues[1].toIntOrNull()
                    ?: m.groupValues[2].toIntOrNull()
            }
        }
        // A number is used only if it is above 1 and TMDB lists that season, so "part 1" leaves
        // the default alone.
        val pickedByTailNum = if (tailNum != null && tailNum > 1 &&
            seasonsList.element.any { it.seasonNumber == tailNum }) tailNum else null
        val hasFinalSeason = Regex("\\bfinal\\s+season\\b", RegexOption.IGNORE_CASE)
            .containsMatchIn(titleBlob)
        // A year match of 1 is ignored because it equals the default.
        resolvedSeason.element = when {
            yearMatch != null && yearMatch > 1 -> yearMatch
            pickedByTailNum != null -> pickedByTailNum
            hasFinalSeason -> seasonsList.element.last().seasonNumber
            else -> season
        }
    }

    // The early fetch is used only when the season did not change; otherwise the resolved season
    // is fetched again.
    val (seasonJson, altSeasonJson) = if (resolvedSeason.element == season) {
        seasonFetch.await()
    } else {
        repository.fetchTmdbSeasonPair(tmdbId.element!!, resolvedSeason.element)
    }
    val parsedEpisodes = repository.parseTmdbSeasonEpisodes(
        seasonJson, altSeasonJson, today, backdrop, resolvedSeason.element, meta,
    )

    if (parsedEpisodes.isNotEmpty()) {
        val maxRealEp = parsedEpisodes.maxOfOrNull { it.episodeNumber } ?: 0
        // This accepts nextAir only when it is near the listed episodes, for example max 12 with
        // next 14; next 15 is ignored.
        val nextAiringReached = nextAir != null && nextAir.episode <= maxRealEp + 2
        val gatedEpisodes = ArrayList<EpisodeItem>(parsedEpisodes.size)
        for (episode in parsedEpisodes) {
            // Episode gate: FINISHED keeps the parsed flag; otherwise prefer the
            // episode's air date, then fall back to the nextAir budget.
            val released = when {
                statusStr == "FINISHED" -> episode.released
                // Nothing is playable before the show has aired.
                isNotYetAired -> false
                episode.airDate.isNotBlank() -> {
                    // The dates are compared as strings, which orders them correctly only when
                    // both share a zero-padded, year-first format.
                    val airBeforeToday = episode.airDate <= today
                    airBeforeToday && episode.released
                }
                // When the next airing is still in the future, that episode and every later one
                // are locked.
                nextAir != null && nextAiringReached &&
                    nextAir.airingAtSec > nowSec &&
                    episode.episodeNumber >= nextAir.episode -> false
                // For example, nextEp 8 releases episodes 1 to 7.
                nextEp > 0 && nextAiringReached -> episode.episodeNumber < nextEp
                // Otherwise keep the parsed released flag.
                else -> episode.released
            }
            gatedEpisodes.add(
                episode.copy(
                    released = released,
                    duration = episode.duration.ifBlank {
                        // For example, dur 24 gives "24m", and dur 0 leaves the duration blank.
                        if (dur > 0) "${dur}m" else ""
                    },
                ),
            )
        }
        // This is written only when episodes were parsed; otherwise the caller's list stays.
        bridgedEpisodes.element = gatedEpisodes
    }
}
