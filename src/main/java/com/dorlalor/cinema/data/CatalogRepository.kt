/*
 * Builds a one-day airing schedule of Korean TV series from TMDB. The discover endpoint supplies
 * popular Korean-language series with episodes in a window around now, and details for up to 14 of
 * them are fetched concurrently. For each series, the next or last episode is matched to the
 * target date, or else to a candidate falling on the same weekday. Each match becomes an
 * AnimeScheduleItem with a per-network time string and a section label, and the result is
 * deduplicated and sorted by episode number, highest first.
 *
 * Searches two sources at once on the IO dispatcher and merges their results into anime, movie,
 * drama and series lists, each sorted by how closely titles match the query.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.BuildConfig
import com.dorlalor.cinema.core.model.AnimeScheduleItem
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.GenreOption
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.model.ScheduleDayInfo
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class CatalogRepository(internal val http: EnigmaHttpClient) {

    /**
     * Returns null when the discover call fails or has no results array, otherwise a possibly
     * empty list. targetIso and todayIso are compared as strings, so both must share
     * targetDateFmt's output form for order to hold. targetDayOfWeek counts Sunday as 0, since
     * Calendar.DAY_OF_WEEK minus 1 is compared against it.
     */
    private suspend fun drakorScheduleItems(targetDateFmt: SimpleDateFormat, targetIso: String, todayIso: String, targetDayOfWeek: Int, cal: Calendar): List<AnimeScheduleItem>? {
        // The window always spans 10 days back to 14 days ahead of the current instant in GMT+7,
        // whatever the target date is.
        val fromCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+7")).apply { timeInMillis = System.currentTimeMillis(); add(Calendar.DAY_OF_YEAR, -10) }
        val toCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+7")).apply { timeInMillis = System.currentTimeMillis(); add(Calendar.DAY_OF_YEAR, 14) }
        val from = targetDateFmt.format(fromCal.time)
        val to = targetDateFmt.format(toCal.time)

        val discoverUrl = "https://api.themoviedb.org/3/discover/tv?api_key=YOUR_TMDB_API_KEY&with_original_language=ko&without_genres=16,10764,10767,10763&air_date.gte=$from&air_date.lte=$to&sort_by=popularity.desc&page=1"
        // Any exception from getText is swallowed into null; only this request gets the 8-second
        // timeout.
        val discoverText = runCatching { http.getText(discoverUrl, timeoutMs = 8000L) }.getOrNull() ?: return null
        val results = JSONObject(discoverText).optJSONArray("results") ?: return null

        return coroutineScope {
            // Only the first 14 results get detail requests, but the title map covers every
            // result, keyed by id.
            val ids = (0 until minOf(results.length(), 14)).mapNotNull { results.optJSONObject(it)?.optInt("id") }
            val cleanTitleMap = (0 until results.length()).mapNotNull {
                val o = results.optJSONObject(it)
                if (o != null) o.optInt("id") to o.optString("name", "") else null
            }.toMap()

            // Requests run concurrently inside coroutineScope, which waits for all of them; a
            // failed fetch yields null and is dropped by mapNotNull when awaited.
            val deferred = ids.map { tid ->
                async {
                    val detailsUrl = "https://api.themoviedb.org/3/tv/$tid?api_key=YOUR_TMDB_API_KEY&language=id-ID"
                    val detailsText = runCatching { http.getText(detailsUrl) }.getOrNull()
                    if (detailsText != null) JSONObject(detailsText) else null
                }
            }
            val allDetails = deferred.mapNotNull { it.await() }

            val list = allDetails.flatMap { dtl ->
                val next = dtl.optJSONObject("next_episode_to_air")
                val last = dtl.optJSONObject("last_episode_to_air")

                val nextDate = next?.optString("air_date", "") ?: ""
                val lastDate = last?.optString("air_date", "") ?: ""

                var matchedEpisode: JSONObject? = null
                var alreadyAired = false

                // An exact match on the next episode wins over an exact match on the last episode,
                // and the weekday fallback runs only when neither matches.
                if (nextDate == targetIso) {
                    matchedEpisode = next
                } else if (lastDate == targetIso) {
                    matchedEpisode = last; alreadyAired = true
                } else {
                    val status = dtl.cleanStr("status")
                    val isFuture = targetIso > todayIso
                    val isEnded = status.equals("Ended", true) || status.equals("Canceled", true)

                    // Future dates need an upcoming episode of a still-running show
                    if (!isFuture || (next != null && !isEnded)) {
                        // Past or current targets use the last episode and future targets use the
                        // next one, which must not be before today. For example, if the last
                        // episode aired on a Friday, the series is listed for a past Friday target
                        // with that episode's number.
                        val candidate = if (isFuture) next else last
                        val cand = candidate?.optString("air_date", "") ?: ""
                        if (cand.isNotBlank() && (!isFuture || cand >= todayIso)) {
                            val parsed = runCatching { targetDateFmt.parse(cand) }.getOrNull()
                            if (parsed != null) {
                                val targetCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+7")).apply { time = parsed }
                                if (targetCal.get(Calendar.DAY_OF_WEEK) - 1 == targetDayOfWeek) {
                                    matchedEpisode = candidate
                                    // Marks the item as aired whenever the target is before today.
                                    alreadyAired = targetIso < todayIso || (targetIso == todayIso && lastDate == targetIso)
                                }
                            }
                        }
                    }
                }

                if (matchedEpisode != null) {
                    val epNum = matchedEpisode.optInt("episode_number", 1)
                    val posterPath = dtl.optString("poster_path", "")
                    val backdropPath = dtl.optString("backdrop_path", "")

                    val networks = dtl.optJSONArray("networks")
                    // The first network's name, with a default when it is missing or blank,
                    // selects the time string below.
                    val netName = networks?.optJSONObject(0)?.optString("name", "tvN")?.takeIf { it.isNotBlank() } ?: "tvN"

                    val wibTimeStr = when (netName) {
                        "JTBC" -> "20.30 WIB"
                        "SBS" -> "20.00 WIB"
                        else -> "20.50 WIB"
                    }

                    var resolvedTitle = dtl.optString("name", "")
                    // Falls back when the localized name is blank or contains Hangul syllables
                    // (U+AC00–U+D7AF). It first tries the discover result's name if that is
                    // non-blank and free of Hangul, then the current name, then original_name with
                    // a fixed default.
                    if (resolvedTitle.isBlank() || resolvedTitle.contains(Regex("[\\uAC00-\\uD7AF]"))) {
                        resolvedTitle = (cleanTitleMap[dtl.optInt("id")]?.takeIf { it.isNotBlank() && !it.contains(Regex("[\\uAC00-\\uD7AF]")) } ?: "").ifBlank { resolvedTitle.ifBlank { dtl.optString("original_name", "Drama Korea") } }
                    }

                    val rawRating = dtl.optDouble("vote_average", 8.5)
                    // Missing, NaN or non-positive ratings show 8.5. Other ratings get one decimal
                    // in US locale, so 7.46 becomes "7.5" with a dot separator.
                    val ratingStr = if (rawRating.isNaN() || rawRating <= 0.0) "8.5" else String.format(Locale.US, "%.1f", rawRating)
                    // Past targets get the aired label, today gets the today label, and future
                    // dates get the upcoming label.
                    val status = if (alreadyAired) {
                        "Sudah Tayang ($wibTimeStr)"
                    } else if (targetIso >= todayIso) {
                        if (targetIso == todayIso) "Tayang Hari Ini ($wibTimeStr)" else "Tayang ($wibTimeStr)"
                    } else {
                        "Sudah Tayang ($wibTimeStr)"
                    }

                    val itemIdStr = dtl.optInt("id").toString()
                    val media = MediaItem(
                        id = itemIdStr,
                        title = resolvedTitle,
                        type = "drakor",
                        poster = "https://image.tmdb.org/t/p/w500$posterPath",
                        backdrop = if (backdropPath.startsWith("/")) "https://image.tmdb.org/t/p/w1280$backdropPath" else "",
                        year = dtl.optString("first_air_date", "").take(4),
                        rating = ratingStr,
                        synopsis = dtl.optString("overview", ""),
                        genres = listOf("Drama", "Romance"),
                        tmdbId = itemIdStr,
                        origLang = "ko",
                        isAdult = false
                    )
                    listOf(AnimeScheduleItem(
                        media = media,
                        episode = epNum,
                        airingAt = cal.timeInMillis / 1000L,
                        airingTimeWib = wibTimeStr,
                        timeUntilAiring = 0L,
                        isAired = alreadyAired || (targetIso < todayIso),
                        isStreamReady = alreadyAired || (targetIso < todayIso),
                        statusLabel = status,
                        studio = netName
                    ))
                } else emptyList()
            }

            // distinctBy keeps the first item for each series and episode pair before sorting.
            list.distinctBy { "${it.media.id}_${it.episode}" }.sortedByDescending { it.episode }
        }
    }


    // ── Search — AniD + TMDB combined ───────────────────────────
    suspend fun searchAll(q: String): SearchBundle = withContext(Dispatchers.IO) {
        val clean = q.trim()
        // Trimmed queries under two characters, blank ones included, return an empty bundle with
        // no lookups.
        if (clean.length < 2) return@withContext SearchBundle()

        // Both lookups start before either is awaited, so they run concurrently.
        coroutineScope {
            val aniDeferred  = async { searchAniList(clean) }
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
    internal fun relevance(m: MediaItem, q: String): Int {
        val t = m.title.lowercase()
        val needle = q.lowercase()
        return when {
            t == needle -> 3
            t.startsWith(needle) -> 2
            t.contains(needle) -> 1
            else -> 0
        }
    }

    // ── Cache ────────────────────────────────────────────────────
    private val cache = ConcurrentHashMap<String, Pair<Long, Any?>>()

    /** Returns the cached value for key while younger than ttlMs; only values passing isGood are kept. */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun <T> cached(key: String, ttlMs: Long, isGood: (T) -> Boolean = { it != null }, block: suspend () -> T): T {
        cache[key]?.let { (at, value) -> if (System.currentTimeMillis() - at < ttlMs) return value as T }
        val value = block()
        if (isGood(value)) cache[key] = System.currentTimeMillis() to value
        return value
    }

    fun clearCache() = cache.clear()

    /** Today's date in GMT+7 as yyyy-MM-dd. */
    internal fun todayIso(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+7") }.format(System.currentTimeMillis())

    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    internal fun stripHtml(s: String): String = Jsoup.parse(s.replace(Regex("(?i)<br\\s*/?>"), "\n")).wholeText().trim()

    // ── Home & explore ───────────────────────────────────────────
    suspend fun getTrending(): TrendingBundle = TrendingLoader(this)()

    suspend fun getMoviesPage(page: Int, genre: String, sort: String): CatalogPage = fetchMoviesPage(page, genre, sort)

    suspend fun getSeriesPage(page: Int, genre: String, sort: String, bucket: String): CatalogPage = fetchSeriesPage(page, genre, sort, bucket)

    suspend fun getAnimePage(page: Int, genre: String, sort: String, season: String = ""): CatalogPage =
        runCatching { cachedAnimePage(sort, genre, "", season, page) }.getOrNull() ?: CatalogPage()

    suspend fun getMovies(page: Int, genre: String = "", sort: String = "popularity.desc"): List<MediaItem> = getMoviesPage(page, genre, sort).items

    suspend fun getSeries(page: Int, genre: String = "", sort: String = "popularity.desc", bucket: String = "series"): List<MediaItem> =
        getSeriesPage(page, genre, sort, bucket).items

    suspend fun getAnime(page: Int, genre: String = "", sort: String = "POPULARITY_DESC", season: String = ""): List<MediaItem> =
        getAnimePage(page, genre, sort, season).items

    // ── Schedules (days in GMT+7) ────────────────────────────────
    suspend fun getAnimeSchedule(offset: Int): Pair<List<ScheduleDayInfo>, List<AnimeScheduleItem>> {
        val day = Calendar.getInstance(TimeZone.getTimeZone("GMT+7")).apply {
            add(Calendar.DAY_OF_YEAR, offset)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val startSec = day.timeInMillis / 1000L
        val items = runCatching { animeScheduleItems(startSec, startSec + 24 * 3600L) }.getOrNull().orEmpty()
        return scheduleDays(offset) to items
    }

    suspend fun getDrakorSchedule(offset: Int): Pair<List<ScheduleDayInfo>, List<AnimeScheduleItem>> {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+7") }
        val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+7")).apply { add(Calendar.DAY_OF_YEAR, offset) }
        val items = drakorScheduleItems(fmt, fmt.format(cal.time), todayIso(), cal.get(Calendar.DAY_OF_WEEK) - 1, cal).orEmpty()
        return scheduleDays(offset) to items
    }

    /** The day picker: yesterday to five days ahead, the active one at offset. */
    private fun scheduleDays(active: Int): List<ScheduleDayInfo> = (-1..5).map { off ->
        val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+7")).apply { add(Calendar.DAY_OF_YEAR, off) }
        val idLocale = Locale("id", "ID")
        ScheduleDayInfo(
            offset = off,
            dayName = if (off == 0) "Hari Ini" else SimpleDateFormat("EEEE", idLocale).apply { timeZone = cal.timeZone }.format(cal.time),
            dateFormatted = SimpleDateFormat("d MMM", idLocale).apply { timeZone = cal.timeZone }.format(cal.time),
            isToday = off == 0,
            isActive = off == active,
        )
    }

    // ── Details ──────────────────────────────────────────────────
    suspend fun getDetails(
        type: String,
        id: String,
        season: Int = 1,
        source: String = "",
        hintMediaType: String? = null,
        skipSeasonChain: Boolean = false,
    ): MediaDetails? = getDetailsBody(type, source, id, season, skipSeasonChain, hintMediaType)

    // ── TMDB ─────────────────────────────────────────────────────
    /** One TMDB list call (path after /3/, with its query); failures give an empty list. */
    internal suspend fun fetchTmdbList(path: String, kind: String = ""): List<MediaItem> = runCatching {
        val sep = if (path.contains('?')) "&" else "?"
        val json = JSONObject(http.getText("$TMDB_BASE/$path${sep}api_key=YOUR_TMDB_API_KEY&language=id-ID", timeoutMs = 8000L))
        parseTmdbArray(json.optJSONArray("results"), kind)
    }.getOrDefault(emptyList())

    /** One discover page; a failed call gives an empty page, which the cache does not keep. */
    internal suspend fun fetchTmdbPage(url: String, page: Int, kind: String): CatalogPage = runCatching {
        val json = JSONObject(http.getText(url, timeoutMs = 8000L))
        CatalogPage(parseTmdbArray(json.optJSONArray("results"), kind), page < json.optInt("total_pages", page))
    }.getOrDefault(CatalogPage())

    /**
     * TMDB results as MediaItems of the given kind; without a kind (search/multi) the kind follows
     * media_type and the original language: Japanese animation is anime, Korean TV drakor, Chinese
     * TV drachin. People are skipped.
     */
    internal fun parseTmdbArray(arr: JSONArray?, kind: String): List<MediaItem> = buildList {
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(i) ?: continue
            val mediaType = o.cleanStr("media_type").ifBlank { if (kind == "movie") "movie" else "tv" }
            if (mediaType != "movie" && mediaType != "tv") continue
            val lang = o.cleanStr("original_language")
            val genreIds = o.optJSONArray("genre_ids")
            val ids = (0 until (genreIds?.length() ?: 0)).map { genreIds!!.optInt(it) }
            val itemType = kind.ifBlank {
                when {
                    lang == "ja" && 16 in ids -> "anime"
                    mediaType == "movie" -> "movie"
                    lang == "ko" -> "drakor"
                    lang == "zh" -> "drachin"
                    else -> "tv"
                }
            }
            val id = o.cleanStr("id")
            val title = o.cleanStr("title").ifBlank { o.cleanStr("name") }
            if (id.isBlank() || title.isBlank()) continue
            val poster = o.cleanStr("poster_path")
            val backdrop = o.cleanStr("backdrop_path")
            val vote = o.optDouble("vote_average", 0.0)
            add(
                MediaItem(
                    id = id,
                    title = title,
                    type = itemType,
                    poster = if (poster.startsWith("/")) "https://image.tmdb.org/t/p/w500$poster" else "",
                    backdrop = if (backdrop.startsWith("/")) "https://image.tmdb.org/t/p/w1280$backdrop" else "",
                    year = o.cleanStr("release_date").ifBlank { o.cleanStr("first_air_date") }.take(4),
                    rating = if (!vote.isNaN() && vote > 0) String.format(Locale.US, "%.1f", vote) else "",
                    synopsis = o.cleanStr("overview"),
                    genres = ids.mapNotNull { TMDB_GENRE_ID_MAP[it] },
                    tmdbId = id,
                    origLang = lang,
                    isAdult = o.optBoolean("adult", false),
                    source = "tmdb",
                    tmdbMediaType = mediaType,
                ),
            )
        }
    }

    /**
     * Episodes of one season: the Indonesian season first, the English one filling blank names
     * and overviews. An episode is released once its air date is today or earlier.
     */
    internal fun parseTmdbSeasonEpisodes(
        seasonJson: JSONObject?,
        altSeasonJson: JSONObject?,
        today: String,
        backdrop: String = "",
        seasonNumber: Int,
        showJson: JSONObject?,
    ): List<EpisodeItem> {
        val eps = seasonJson?.optJSONArray("episodes") ?: altSeasonJson?.optJSONArray("episodes") ?: return emptyList()
        val alt = altSeasonJson?.optJSONArray("episodes")
        val altByNumber = (0 until (alt?.length() ?: 0)).mapNotNull { alt?.optJSONObject(it) }.associateBy { it.optInt("episode_number") }
        val fallbackStill = backdrop.ifBlank {
            showJson.cleanStr("backdrop_path").let { if (it.startsWith("/")) "https://image.tmdb.org/t/p/w1280$it" else "" }
        }
        return buildList {
            for (i in 0 until eps.length()) {
                val e = eps.optJSONObject(i) ?: continue
                val number = e.optInt("episode_number", i + 1)
                val en = altByNumber[number]
                val still = e.cleanStr("still_path").ifBlank { en.cleanStr("still_path") }
                val airDate = e.cleanStr("air_date")
                val runtime = e.optInt("runtime", 0)
                val vote = e.optDouble("vote_average", 0.0)
                add(
                    EpisodeItem(
                        episodeNumber = number,
                        name = e.cleanStr("name").ifBlank { en.cleanStr("name") }.ifBlank { "Episode $number" },
                        overview = e.cleanStr("overview").ifBlank { en.cleanStr("overview") },
                        stillUrl = if (still.startsWith("/")) "https://image.tmdb.org/t/p/w500$still" else fallbackStill,
                        airDate = airDate,
                        released = airDate.isNotBlank() && airDate <= today,
                        duration = if (runtime > 0) "${runtime}m" else "",
                        rating = if (!vote.isNaN() && vote > 0) String.format(Locale.US, "%.1f", vote) else "",
                    ),
                )
            }
        }
    }

    /** Age rating from release_dates (movies) or content_ratings (TV): Indonesia first, then the US. */
    internal fun extractTmdbAgeRating(json: JSONObject?, isMovie: Boolean): String {
        val results = json?.optJSONObject(if (isMovie) "release_dates" else "content_ratings")?.optJSONArray("results") ?: return ""
        for (country in listOf("ID", "US")) {
            for (i in 0 until results.length()) {
                val r = results.optJSONObject(i) ?: continue
                if (r.cleanStr("iso_3166_1") != country) continue
                if (!isMovie) return r.cleanStr("rating")
                val dates = r.optJSONArray("release_dates")
                for (j in 0 until (dates?.length() ?: 0)) {
                    val cert = dates?.optJSONObject(j).cleanStr("certification")
                    if (cert.isNotBlank()) return cert
                }
            }
        }
        return ""
    }

    /** TMDB TV id for an anime without a mapping: a TV search by title, then original title, Japanese results only. */
    internal suspend fun resolveAnimeTmdbTvId(title: String, originalTitle: String, seasonYear: Int?): String? {
        for (t in listOf(title, originalTitle).filter { it.isNotBlank() }.distinct()) {
            val hits = fetchTmdbList("search/tv?query=${enc(t)}&include_adult=false", kind = "tv").filter { it.origLang == "ja" }
            val hit = hits.firstOrNull { seasonYear != null && it.year == seasonYear.toString() } ?: hits.firstOrNull()
            if (hit != null) return hit.id
        }
        return null
    }

    // ── AniList ──────────────────────────────────────────────────
    /** Posts one Page query and parses its media; HTTP and response-shape errors throw. */
    internal suspend fun fetchAniListPage(query: String): CatalogPage {
        val res = http.smartRequest(
            url = "https://graphql.anilist.co",
            method = "POST",
            body = JSONObject().put("query", query).toString(),
            timeoutMs = 8_500L,
        )
        if (res.status !in 200..299) error("HTTP ${res.status}")
        val pageRoot = JSONObject(res.text()).optJSONObject("data")?.optJSONObject("Page") ?: error("bad response")
        val media = pageRoot.optJSONArray("media")
        val items = buildList {
            for (i in 0 until (media?.length() ?: 0)) {
                val node = media?.optJSONObject(i) ?: continue
                if (!BuildConfig.ENABLE_ADULT_CONTENT && node.optBoolean("isAdult", false)) continue
                add(parseAniListNode(node) ?: continue)
            }
        }
        return CatalogPage(items, pageRoot.optJSONObject("pageInfo")?.optBoolean("hasNextPage", false) ?: false)
    }

    /** One AniList title search; failures give an empty list. */
    internal suspend fun searchAniList(q: String): List<MediaItem> = runCatching {
        val adultFilter = if (BuildConfig.ENABLE_ADULT_CONTENT) "" else ", isAdult: false"
        fetchAniListPage(
            """
            query {
              Page(page: 1, perPage: 20) {
                pageInfo { hasNextPage currentPage }
                media(type: ANIME$adultFilter, search: "${q.replace("\"", "")}", sort: [SEARCH_MATCH]) {
                  id idMal isAdult format
                  title { romaji english native }
                  coverImage { extraLarge large }
                  bannerImage description(asHtml: false) episodes averageScore seasonYear genres status
                  startDate { year month day }
                }
              }
            }
            """.trimIndent(),
        ).items
    }.getOrDefault(emptyList())

    /** An AniList media node as a MediaItem; null without an id or a title. */
    internal fun parseAniListNode(node: JSONObject): MediaItem? {
        val id = node.optInt("id", 0).takeIf { it > 0 } ?: return null
        val title = node.optJSONObject("title")
        val titleStr = cleanStr(title, "english").ifBlank { cleanStr(title, "romaji") }.ifBlank { cleanStr(title, "native") }
        if (titleStr.isBlank()) return null
        val cover = node.optJSONObject("coverImage")
        val poster = cleanStr(cover, "extraLarge").ifBlank { cleanStr(cover, "large") }.ifBlank { cleanStr(cover, "medium") }
        val score = node.optInt("averageScore", 0)
        val genres = node.optJSONArray("genres")
        val format = node.cleanStr("format")
        return MediaItem(
            id = id.toString(),
            title = titleStr,
            type = "anime",
            poster = poster,
            backdrop = node.cleanStr("bannerImage").ifBlank { poster },
            year = (node.optInt("seasonYear", 0).takeIf { it > 0 } ?: node.optJSONObject("startDate")?.optInt("year", 0)?.takeIf { it > 0 })?.toString().orEmpty(),
            rating = if (score > 0) String.format(Locale.US, "%.1f", score / 10.0) else "",
            synopsis = stripHtml(node.cleanStr("description")),
            genres = (0 until (genres?.length() ?: 0)).map { genres!!.optString(it) }.filter { it.isNotBlank() },
            status = node.cleanStr("status"),
            episodesCount = node.optInt("episodes", 0).takeIf { it > 0 },
            idMal = node.optInt("idMal", 0).takeIf { it > 0 },
            origLang = "ja",
            isAdult = node.optBoolean("isAdult", false),
            source = "anilist",
            tmdbMediaType = if (format.equals("MOVIE", true)) "movie" else "tv",
        )
    }

    companion object {
        private const val TMDB_BASE = "https://api.themoviedb.org/3"

        /** A field as trimmed text ("" when the object or the value is missing or null); numbers read as text. */
        fun cleanStr(obj: JSONObject?, key: String): String {
            if (obj == null || !obj.has(key) || obj.isNull(key)) return ""
            return obj.optString(key, "").trim().takeUnless { it.equals("null", true) }.orEmpty()
        }

        /** App sort keys to AniList MediaSort; AniList names pass through. */
        fun mapAnimeSort(sort: String): String = when (sort) {
            "", "popularity.desc", "popular" -> "POPULARITY_DESC"
            "vote_average.desc", "top_rated" -> "SCORE_DESC"
            "release_date.desc", "primary_release_date.desc", "newest" -> "START_DATE_DESC"
            else -> sort.uppercase()
        }

        /** Whether an AniList node has aired: not before its start date nor its first episode. */
        fun isAnimeReleased(node: JSONObject, today: String, nowUnix: Long): Boolean {
            if (cleanStr(node, "status") == "NOT_YET_RELEASED") return false
            val next = node.optJSONObject("nextAiringEpisode")
            if (next != null && next.optInt("episode", 0) == 1 && next.optLong("airingAt", 0L) > nowUnix) return false
            val start = node.optJSONObject("startDate")
            val y = start?.optInt("year", 0) ?: 0
            if (y <= 0) return true
            return String.format(Locale.US, "%04d-%02d-%02d", y, start!!.optInt("month", 1).coerceAtLeast(1), start.optInt("day", 1).coerceAtLeast(1)) <= today
        }

        private fun sortParam(sort: String, tv: Boolean): String = when (sort) {
            "vote_average.desc", "top_rated" -> "vote_average.desc&vote_count.gte=${if (tv) 100 else 300}"
            "release_date.desc", "primary_release_date.desc", "first_air_date.desc", "newest" ->
                if (tv) "first_air_date.desc" else "primary_release_date.desc"
            else -> "popularity.desc"
        }

        fun buildDiscoverMoviesUrl(page: Int, genre: String, sort: String, today: String): String =
            "$TMDB_BASE/discover/movie?api_key=YOUR_TMDB_API_KEY&language=id-ID&include_adult=false" +
                "&sort_by=${sortParam(sort, false)}&primary_release_date.lte=$today" +
                (if (genre.isNotBlank()) "&with_genres=$genre" else "") + "&page=$page"

        /** drakor: Korean, drachin: Chinese, anything else: western series; animation, reality and talk left out. */
        fun buildDiscoverSeriesUrl(page: Int, genre: String, sort: String, bucket: String, today: String): String {
            val lang = when (bucket) {
                "drakor" -> "ko"
                "drachin" -> "zh"
                else -> "en|es|fr|de"
            }
            return "$TMDB_BASE/discover/tv?api_key=YOUR_TMDB_API_KEY&language=id-ID&include_adult=false" +
                "&with_original_language=$lang&without_genres=16,10764,10767" +
                "&sort_by=${sortParam(sort, true)}&first_air_date.lte=$today" +
                (if (genre.isNotBlank()) "&with_genres=$genre" else "") + "&page=$page"
        }

        val TMDB_GENRE_ID_MAP: Map<Int, String> = mapOf(
            28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
            99 to "Documentary", 18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History",
            27 to "Horror", 10402 to "Music", 9648 to "Mystery", 10749 to "Romance", 878 to "Science Fiction",
            10770 to "TV Movie", 53 to "Thriller", 10752 to "War", 37 to "Western", 10759 to "Action & Adventure",
            10762 to "Kids", 10763 to "News", 10764 to "Reality", 10765 to "Sci-Fi & Fantasy", 10766 to "Soap",
            10767 to "Talk", 10768 to "War & Politics",
        )

        private fun tmdbGenres(vararg ids: Int) = listOf(GenreOption("Semua", "")) +
            ids.map { GenreOption(TMDB_GENRE_ID_MAP.getValue(it), it.toString(), it) }

        val GENRES_MOVIE: List<GenreOption> = tmdbGenres(28, 12, 16, 35, 80, 18, 10751, 14, 27, 9648, 10749, 878, 53)
        val GENRES_TV: List<GenreOption> = tmdbGenres(10759, 35, 80, 18, 10751, 9648, 10765, 10768)
        val GENRES_ANIME: List<GenreOption> = listOf(GenreOption("Semua", "")) + listOf(
            "Action", "Adventure", "Comedy", "Drama", "Fantasy", "Horror", "Mecha", "Music", "Mystery",
            "Psychological", "Romance", "Sci-Fi", "Slice of Life", "Sports", "Supernatural", "Thriller",
        ).map { GenreOption(it, it) }
    }
}

/** The JSONObject form of [CatalogRepository.cleanStr]. */
internal fun JSONObject?.cleanStr(key: String): String = CatalogRepository.cleanStr(this, key)
