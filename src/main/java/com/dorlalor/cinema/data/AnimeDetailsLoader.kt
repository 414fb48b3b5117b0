/*
 * Builds the detail model for one anime by combining AniList data with TMDB season and episode
 * data. load() first fetches a single AniList GraphQL Media record and gives up with null if that
 * fails. It then maps the AniList id to TMDB and IMDb ids, falling back to a repository title
 * search for non-movies. When a TMDB TV id exists, two concurrent children fill in the rating,
 * seasons and episodes. Otherwise episodes are synthesized from AniList counts and
 * streamingEpisodes. Cast, genres, studios and recommendations are then folded into one
 * MediaDetails.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.CastMember
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.NextAiringInfo
import com.dorlalor.cinema.core.model.SeasonItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref
import java.util.Locale
import org.json.JSONObject

/**
 * numId goes into both the GraphQL query and the id-mapping URL, while aniId is only echoed back
 * as the result's id. season and seasonExplicit are passed on to the repository's season resolver.
 */
internal class AnimeDetailsLoader(
    private val numId: Int,
    private val scope: CoroutineScope,
    private val repository: CatalogRepository,
    private val season: Int,
    private val aniId: String,
    private val seasonExplicit: Boolean,
) {
    /**
     * Returns null only when the AniList request or its JSON parse throws, or when the response
     * lacks data.Media. Every later lookup degrades to defaults instead of failing, except an
     * exception thrown inside the TMDB coroutineScope.
     */
    suspend fun load(): MediaDetails? {
        val query = """
                query {
                  Media(id: ${numId}, type: ANIME) {
                    id
                    idMal
                    isAdult
                    format
                    title { romaji english native }
                    coverImage { extraLarge large }
                    bannerImage
                    description(asHtml: false)
                    episodes
                    duration
                    averageScore
                    seasonYear
                    genres
                    status
                    startDate { year month day }
                    studios(isMain: true) { nodes { name } }
                    nextAiringEpisode { episode airingAt timeUntilAiring }
                    streamingEpisodes { title thumbnail url site }
                    characters(perPage: 10, sort: [ROLE, RELEVANCE]) {
                      nodes { name { full } image { medium } }
                    }
                    recommendations(perPage: 10, sort: [RATING_DESC]) {
                      nodes {
                        mediaRecommendation {
                          id
                          idMal
                          isAdult
                          format
                          title { romaji english native }
                          coverImage { extraLarge large }
                          bannerImage
                          averageScore
                          seasonYear
                          genres
                          status
                          episodes
                          startDate { year month day }
                          nextAiringEpisode { episode airingAt }
                        }
                      }
                    }
                  }
                }
            """.trimIndent()
        // JSONObject escapes the multi-line query, so body.toString() is a valid {"query": ...}
        // payload.
        val body = JSONObject().put("query", query)

        // runCatching turns network and parse exceptions into null, and the elvis also returns
        // null when data or Media is missing.
        val media = scope.runCatching {
            val resp = repository.http.smartRequest(
                url = "https://graphql.anilist.co",
                method = "POST",
                body = body.toString(),
                timeoutMs = 9_000L,
            )
            JSONObject(resp.text()).optJSONObject("data")?.optJSONObject("Media")
        }.getOrNull() ?: return null

        val title = media.optJSONObject("title")
        val titleEnglish = CatalogRepository.cleanStr(title, "english")
        val titleRomaji = CatalogRepository.cleanStr(title, "romaji")
        val titleNative = CatalogRepository.cleanStr(title, "native")
        // The display title prefers English, then romaji, then native. originalTitle skips
        // English.
        val titleStr = titleEnglish.ifBlank { titleRomaji }.ifBlank { titleNative }
        val originalTitle = titleRomaji.ifBlank { titleNative }

        val cover = media.optJSONObject("coverImage")
        val poster = CatalogRepository.cleanStr(cover, "extraLarge").ifBlank { CatalogRepository.cleanStr(cover, "large") }
        // When the banner image is blank, the backdrop reuses the poster.
        val backdrop = CatalogRepository.cleanStr(media, "bannerImage").ifBlank { poster }

        val averageScore = media.optInt("averageScore", 0)
        // averageScore is on a 0–100 scale, so 87 becomes "8.7". Locale.US forces a dot decimal
        // separator, and a missing or zero score gives "".
        val rating = if (averageScore > 0) String.format(Locale.US, "%.1f", averageScore / 10.0) else ""

        val durationMin = media.optInt("duration", 0)
        // A missing format is treated as "TV". All later "MOVIE" checks ignore case.
        val mediaFormat = CatalogRepository.cleanStr(media, "format").ifBlank { "TV" }
        val status = CatalogRepository.cleanStr(media, "status")
        val nextAiring = media.optJSONObject("nextAiringEpisode")
        // Stays null when AniList has no upcoming episode, and each missing field inside it
        // defaults to 0.
        val nextAiringInfo = nextAiring?.let {
            NextAiringInfo(
                episode = it.optInt("episode", 0),
                airingAtSec = it.optLong("airingAt", 0L),
                timeUntilSec = it.optLong("timeUntilAiring", 0L),
            )
        }

        // Map the AniList id to TMDB / IMDb ids
        val arm = scope.runCatching {
            // A failed or slow mapping call yields a null arm instead of aborting the load.
            JSONObject(
                repository.http.getText(
                    "https://arm.haglund.dev/api/v2/ids?source=anilist&id=$numId",
                    timeoutMs = 4_500L,
                ),
            )
        }.getOrNull()

        // For movies the TMDB mapping is discarded, so tmdbTvKey is non-null only for a non-movie
        // with a non-blank mapped id.
        val mappedTmdb = CatalogRepository.cleanStr(arm, "themoviedb").let { if (mediaFormat.equals("MOVIE", true)) "" else it }
        val tmdbTvKey = if (mappedTmdb.isBlank() || mediaFormat.equals("MOVIE", true)) null else mappedTmdb
        // An IMDb id is kept only when it has the "tt" prefix. An idMal of 0 becomes null.
        val imdbKey = CatalogRepository.cleanStr(arm, "imdb").takeIf { it.startsWith("tt") }
        val malKey = media.optInt("idMal", 0).takeIf { it > 0 }

        // A zero year counts as missing. seasonYear is tried first, then startDate.year, and the
        // result is null if neither is set.
        val seasonYear = media.optInt("seasonYear", 0).takeIf { it > 0 }
            ?: media.optJSONObject("startDate")?.optInt("year", 0)?.takeIf { it > 0 }

        var resolvedTmdbTvKey = tmdbTvKey
        // The title-based TMDB search runs only when the id mapping produced nothing for a
        // non-movie.
        if (resolvedTmdbTvKey.isNullOrBlank() && !mediaFormat.equals("MOVIE", true)) {
            resolvedTmdbTvKey = repository.resolveAnimeTmdbTvId(titleStr, originalTitle, seasonYear)
        }

        val today = repository.todayIso()
        val nowUnix = System.currentTimeMillis() / 1000
        val aniListExpectedTotal = media.optInt("episodes", 0)
        // This is the number of the next episode to air, not the total. For example, a value of 5
        // means episodes 1–4 are out.
        val nextEpisodeNumber = nextAiringInfo?.episode ?: 0
        // A show also counts as upcoming while it is RELEASING but its first episode has not yet
        // aired.
        val isUpcoming = status == "NOT_YET_RELEASED" || (status == "RELEASING" && nextEpisodeNumber == 1 && (nextAiringInfo?.airingAtSec ?: 0L) > nowUnix)

        // These defaults survive whenever the TMDB branch is skipped or the details fetch returns
        // null.
        var tvRating = ""
        var seasons = emptyList<SeasonItem>()
        var episodes = emptyList<EpisodeItem>()
        var activeSeason = season
        // animeDetailsSeasonLookup fetches the TMDB show (age rating and seasons) and the season's
        // episodes concurrently and writes them into the Ref cells read back below; a failure
        // propagates out of load.
        if (!resolvedTmdbTvKey.isNullOrBlank() && !mediaFormat.equals("MOVIE", true)) coroutineScope {
            val ageRef = Ref.ObjectRef<String?>().apply { element = tvRating }
            val seasonsRef = Ref.ObjectRef<List<SeasonItem>>().apply { element = seasons }
            val seasonRef = Ref.IntRef().apply { element = season }
            val tmdbRef = Ref.ObjectRef<String?>().apply { element = resolvedTmdbTvKey }
            val episodesRef = Ref.ObjectRef<List<EpisodeItem>>().apply { element = episodes }
            animeDetailsSeasonLookup(
                ageRef, repository, seasonsRef, seasonExplicit, season, titleStr, originalTitle, seasonYear,
                seasonRef, tmdbRef, today, backdrop, nextAiringInfo, episodesRef, status, isUpcoming, nowUnix,
                nextEpisodeNumber, durationMin,
            )
            tvRating = ageRef.element.orEmpty()
            seasons = seasonsRef.element
            // The resolved season may differ from the requested one, and activeSeason reports
            // which season the episodes belong to.
            activeSeason = seasonRef.element
            episodes = episodesRef.element
        }

        val streamingEpisodes = media.optJSONArray("streamingEpisodes")
        // TMDB episodes win. An upcoming show gets no episodes. Otherwise a released-episode list
        // is synthesized.
        val finalEpisodes = when {
            episodes.isNotEmpty() -> episodes
            isUpcoming -> emptyList()
            else -> {
                // Number of episodes already out, best source first
                val releasedCount = (
                    when {
                        // Sources are tried in order, as in these examples: a movie gives 1; a
                        // next airing episode of 5 gives 4; a finished 12-episode show gives 12;
                        // an unknown count that is RELEASING gives 1.
                        mediaFormat.equals("MOVIE", true) -> 1
                        nextEpisodeNumber > 1 -> nextEpisodeNumber - 1
                        aniListExpectedTotal > 0 -> aniListExpectedTotal
                        streamingEpisodes != null && streamingEpisodes.length() > 0 -> streamingEpisodes.length()
                        status == "RELEASING" -> 1
                        else -> 0
                    }
                ).coerceAtMost(2500)
                (1..releasedCount).map { number ->
                    val streamingEpisode = streamingEpisodes?.optJSONObject(number - 1)
                    val episodeTitle = CatalogRepository.cleanStr(streamingEpisode, "title").ifBlank { "Episode $number" }
                    val episodeImage = CatalogRepository.cleanStr(streamingEpisode, "thumbnail").ifBlank { backdrop }
                    EpisodeItem(
                        episodeNumber = number,
                        name = episodeTitle,
                        stillUrl = episodeImage,
                        released = true,
                        duration = if (durationMin > 0) "${durationMin}m" else "",
                    )
                }
            }
        }

        // Without TMDB seasons, one "Season 1" is reported whose count equals the synthesized list
        // size.
        if (seasons.isEmpty()) seasons = listOf(SeasonItem(1, "Season 1", finalEpisodes.size))

        val castArray = media.optJSONObject("characters")?.optJSONArray("nodes")
        val cast = buildList {
            for (i in 0 until (castArray?.length() ?: 0)) {
                // Non-object nodes are skipped, so the cast can be shorter than the array.
                val c = castArray?.optJSONObject(i) ?: continue
                add(CastMember(CatalogRepository.cleanStr(c.optJSONObject("name"), "full"), profileUrl = CatalogRepository.cleanStr(c.optJSONObject("image"), "medium")))
            }
        }
        val genresArray = media.optJSONArray("genres")
        val genres = buildList {
            for (i in 0 until (genresArray?.length() ?: 0)) {
                val g = genresArray?.optString(i, "")?.trim().orEmpty()
                // Blank genre entries and the literal text "null" are dropped.
                if (g.isNotBlank() && !g.equals("null", true)) add(g)
            }
        }
        val studiosArray = media.optJSONObject("studios")?.optJSONArray("nodes")
        val studios = buildList {
            for (i in 0 until (studiosArray?.length() ?: 0)) {
                val n = CatalogRepository.cleanStr(studiosArray?.optJSONObject(i), "name")
                if (n.isNotBlank()) add(n)
            }
        }.distinct().joinToString(", ")

        val recommendationsArray = media.optJSONObject("recommendations")?.optJSONArray("nodes")
        val recommendations = buildList {
            for (i in 0 until (recommendationsArray?.length() ?: 0)) {
                val rec = recommendationsArray?.optJSONObject(i)?.optJSONObject("mediaRecommendation") ?: continue
                // Recommendations that fail the release check, or that parseAniListNode rejects,
                // are left out.
                if (!CatalogRepository.isAnimeReleased(rec, today, nowUnix)) continue
                val item = repository.parseAniListNode(rec) ?: continue
                add(item)
            }
        }
        // The TMDB rating takes priority. Without it, isAdult maps to "18+" and everything else to
        // "PG-13".
        val certification = tvRating.ifBlank { if (media.optBoolean("isAdult", false)) "18+" else "PG-13" }
        val startYear = media.optInt("seasonYear", 0).takeIf { it > 0 }
            ?: media.optJSONObject("startDate")?.optInt("year", 0)?.takeIf { it > 0 }
        // year is "" when neither seasonYear nor startDate.year is positive.
        val year = startYear?.toString().orEmpty()
        // A duration of 24 becomes "24 Min/Ep".
        val runtimeText = if (durationMin > 0) "$durationMin Min/Ep" else ""

        // tmdbId is the resolved TV key, which is always null for movies. The original language is
        // always reported as "ja".
        return MediaDetails(
            id = aniId,
            title = titleStr,
            originalTitle = originalTitle,
            tagline = "",
            ageRating = certification,
            format = mediaFormat,
            type = "anime",
            poster = poster,
            backdrop = backdrop,
            year = year,
            rating = rating,
            runtime = runtimeText,
            status = status,
            // Drop a trailing "(Source: ...)" credit
            synopsis = CatalogRepository.cleanStr(media, "description").let { s ->
                repository.stripHtml(s).replace(Regex("\\s*\\(Source:[^)]+\\)\\s*$", RegexOption.IGNORE_CASE), "").trim()
            },
            genres = genres,
            studios = studios,
            tmdbId = resolvedTmdbTvKey,
            imdbId = imdbKey,
            idMal = malKey,
            origLang = "ja",
            cast = cast,
            seasons = seasons,
            episodes = finalEpisodes,
            similar = recommendations,
            nextAiring = nextAiringInfo,
            currentSeason = activeSeason,
        )
    }
}
