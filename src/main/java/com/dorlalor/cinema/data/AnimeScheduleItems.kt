/*
 * Asks AniList for airing schedules between two Unix-second bounds and turns each one into an
 * AnimeScheduleItem with a status label relative to the current clock. The response is walked
 * schedule by schedule. When ENABLE_ADULT_CONTENT is off, adult titles are dropped. Airing time is
 * formatted in GMT+7, and the media node goes through parseAniListNode. Unlike the catalog page,
 * failures here return null instead of throwing, and no cache is involved. Duplicate media/episode
 * pairs are removed before the list is returned.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.BuildConfig
import com.dorlalor.cinema.core.model.AnimeScheduleItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

suspend fun CatalogRepository.animeScheduleItems(
    startSec: Long,
    endSec: Long
): List<AnimeScheduleItem>? {
                // Only the first page of up to 50 schedules, sorted by airing time, is requested,
                // so a wide window can leave later episodes out.
                val gql = """
                query {
                  Page(page: 1, perPage: 50) {
                    airingSchedules(airingAt_greater: $startSec, airingAt_lesser: $endSec, sort: TIME) {
                      id
                      airingAt
                      timeUntilAiring
                      episode
                      media {
                        id
                        idMal
                        isAdult
                        format
                        title { romaji english native }
                        coverImage { extraLarge large medium }
                        bannerImage
                        description(asHtml: false)
                        episodes
                        averageScore
                        seasonYear
                        genres
                        status
                        studios(isMain: true) { nodes { name } }
                      }
                    }
                  }
                }
            """.trimIndent()
                val body = JSONObject().put("query", gql).toString()
                val res = http.smartRequest(
                    url = "https://graphql.anilist.co",
                    method = "POST",
                    body = body,
                    timeoutMs = 8_500L,
                )
                // A non-2xx status, a missing data.Page or a missing airingSchedules array each
                // make the function return null rather than an empty list.
                return if (res.status !in 200..299) null else {
                    val data = JSONObject(res.text()).optJSONObject("data")?.optJSONObject("Page")
                    if (data == null) null else {
                        val arr = data.optJSONArray("airingSchedules")
                        if (arr == null) null else {
                            // The clock is read once, so every item in the list is measured
                            // against the same moment.
                            val nowSec = System.currentTimeMillis() / 1000L
                            // Times are rendered as HH:mm in the fixed GMT+7 zone regardless of
                            // the device zone, matching the WIB suffix added below.
                            val sdf = SimpleDateFormat("HH:mm", Locale("id", "ID")).apply { timeZone = TimeZone.getTimeZone("GMT+7") }
                            val allItems = mutableListOf<AnimeScheduleItem>()
                            for (i in 0 until arr.length()) {
                                val sched = arr.optJSONObject(i) ?: continue
                                val mediaObj = sched.optJSONObject("media") ?: continue
                                // Adult filter
                                val isAdult = mediaObj.optBoolean("isAdult", false)
                                if (!BuildConfig.ENABLE_ADULT_CONTENT) {
                                    if (isAdult) continue
                                    val genres = mediaObj.optJSONArray("genres")
                                    var shouldExclude = false
                                    for (g in 0 until (genres?.length() ?: 0)) {
                                        val gn = genres?.optString(g) ?: ""
                                        if (gn.equals("Hentai", true) || gn.equals("Erotica", true)) {
                                            shouldExclude = true; break
                                        }
                                    }
                                    if (shouldExclude) continue
                                }
                                // A missing airingAt becomes 0, which lies far in the past and so
                                // gets the already-aired label.
                                val airingAt = sched.optLong("airingAt", 0L)
                                val episode = sched.optInt("episode", 1)
                                val secondsUntil = airingAt - nowSec
                                val isAiring = secondsUntil <= 0
                                // isAired implies isAiring, and the when below checks isAired
                                // first. An episode 600 s past airing gets the live label with
                                // 10m. One 3,000 s past (beyond 2,400 s) gets the aired label.
                                val isAired = secondsUntil <= -40 * 60
                                val timeStr = sdf.format(Date(airingAt * 1000L)) + " WIB"
                                val schedStr = when {
                                    isAired -> "Sudah Tayang ($timeStr)"
                                    isAiring -> {
                                        val minsLate = Math.abs(secondsUntil) / 60
                                        "Sedang Tayang / Proses Upload (${minsLate}m lalu)"
                                    }
                                    else -> {
                                        // For 5,400 s ahead, hr = 1 and min = 30, so the label
                                        // shows 1j 30m; for 1,800 s ahead hr is 0 and only 30m is
                                        // shown.
                                        val hr = secondsUntil / 3600L
                                        val min = (secondsUntil % 3600L) / 60L
                                        if (hr > 0) "Tayang dlm ${hr}j ${min}m ($timeStr)" else "Tayang dlm ${min}m ($timeStr)"
                                    }
                                }
                                // If parseAniListNode cannot turn the media into an item, the
                                // whole schedule entry is dropped.
                                val videoItem = parseAniListNode(mediaObj) ?: continue
                                // The first listed main studio's name is used, or an empty string
                                // when none is present.
                                val studio = mediaObj.optJSONObject("studios")?.optJSONArray("nodes")?.optJSONObject(0)?.optString("name", "") ?: ""
                                allItems += AnimeScheduleItem(
                                    media = videoItem,
                                    episode = episode,
                                    airingAt = airingAt,
                                    airingTimeWib = timeStr,
                                    timeUntilAiring = secondsUntil,
                                    isStreamReady = isAiring,
                                    isAired = isAired,
                                    statusLabel = schedStr,
                                    studio = studio
                                )
                            }
                            // Filter unique per media dan episode
                            // distinctBy keeps the first entry for each media id and episode,
                            // which is the earliest one given the TIME sort requested.
                            allItems.distinctBy { "${it.media.id}_${it.episode}" }
                        }
                    }
                }
}
