/*
 * Builds a one-day airing schedule of Korean TV series from TMDB. The discover endpoint supplies
 * popular Korean-language series with episodes in a window around now, and details for up to 14 of
 * them are fetched concurrently. For each series, the next or last episode is matched to the
 * target date, or else to a candidate falling on the same weekday. Each match becomes an
 * AnimeScheduleItem with a per-network time string and a section label, and the result is
 * deduplicated and sorted by episode number, highest first.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.AnimeScheduleItem
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal class CatalogRepository(private val http: EnigmaHttpClient) {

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
        val discoverObj = runCatching { http.getText(discoverUrl, timeoutMs = 8000L) }.getOrNull() ?: return null
        val results = JSONObject(discoverObj).optJSONArray("results") ?: return null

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
                    val dtlObj = runCatching { http.getText(detailsUrl) }.getOrNull()
                    if (dtlObj != null) JSONObject(dtlObj) else null
                }
            }
            val allDetails = deferred.mapNotNull { it.await() }

            val list = allDetails.flatMap { dtl ->
                val next = dtl.optJSONObject("next_episode_to_air")
                val last = dtl.optJSONObject("last_episode_to_air")

                val nextDate = next?.optString("air_date", "") ?: ""
                val lastDate = last?.optString("air_date", "") ?: ""

                var airedObj: JSONObject? = null
                var isCheckLast = false

                // An exact match on the next episode wins over an exact match on the last episode,
                // and the weekday fallback runs only when neither matches.
                if (nextDate == targetIso) {
                    airedObj = next
                } else if (lastDate == targetIso) {
                    airedObj = last; isCheckLast = true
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
                                    airedObj = candidate
                                    // Marks the item as aired whenever the target is before today.
                                    isCheckLast = targetIso < todayIso || (targetIso == todayIso && lastDate == targetIso)
                                }
                            }
                        }
                    }
                }

                if (airedObj != null) {
                    val epNum = airedObj.optInt("episode_number", 1)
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
                    val status = if (isCheckLast) {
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
                        banner = if (backdropPath.startsWith("/")) "https://image.tmdb.org/t/p/w1280$backdropPath" else "",
                        year = dtl.optString("first_air_date", "").take(4),
                        rating = ratingStr,
                        description = dtl.optString("overview", ""),
                        genres = listOf("Drama", "Romance"),
                        originalMalId = itemIdStr,
                        language = "ko",
                        isAdult = false
                    )
                    listOf(AnimeScheduleItem(
                        media = media,
                        episode = epNum,
                        airingAt = cal.timeInMillis / 1000L,
                        timeStr = wibTimeStr,
                        remaining = 0L,
                        aired = isCheckLast || (targetIso < todayIso),
                        isReleaseNow = isCheckLast || (targetIso < todayIso),
                        section = status,
                        platform = netName
                    ))
                } else emptyList()
            }

            // distinctBy keeps the first item for each series and episode pair before sorting.
            list.distinctBy { "${it.media.id}_${it.episode}" }.sortedByDescending { it.episode }
        }
    }
}
