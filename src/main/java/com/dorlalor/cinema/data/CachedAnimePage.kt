/*
 * Builds an AniList GraphQL query for one page of up to 20 anime from the sort, genre, format and
 * status filters, then runs it through the repository's cache so repeat requests within ten
 * minutes can reuse a result. Inside the cached block the request is posted and the page is
 * parsed. When ENABLE_ADULT_CONTENT is off, adult entries are dropped. Each remaining node goes
 * through parseAniListNode into a CatalogPage. HTTP and response-shape errors throw from the block
 * instead of returning null.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.BuildConfig
import com.dorlalor.cinema.core.model.MediaItem
import org.json.JSONObject

suspend fun CatalogRepository.cachedAnimePage(
    sort: String,
    genre: String,
    format: String,
    status: String,
    page: Int,
): CatalogPage? {
    val sortMap = CatalogRepository.mapAnimeSort(sort)
    // Untuk genre: AniList GraphQL pakai genre_in dengan array string
    val genreFilter = if (genre.isNotBlank()) """, genre_in: ["${genre.replace("\"", "")}"]""" else ""
    // Untuk format: AniList GraphQL pakai format_in dengan array
    val formatFilter = when {
        format.equals("MOVIE", ignoreCase = true) -> ", format: MOVIE"
        else -> ", format_in: [TV, MOVIE, OVA, ONA]"
    }
    // Status is compared after uppercasing, so "finished" gives status: FINISHED, while any other
    // value asks for both releasing and finished titles.
    val statusFilter = when (status.uppercase()) {
        "RELEASING" -> "status: RELEASING"
        "FINISHED" -> "status: FINISHED"
        else -> "status_in: [RELEASING, FINISHED]"
    }
    val adultFilter = if (BuildConfig.ENABLE_ADULT_CONTENT) "" else ", isAdult: false"
    // statusFilter has no leading comma because it directly follows "sort: [...], " in the
    // template; the genre and format fragments carry their own commas.
    val gql = """
            query {
              Page(page: $page, perPage: 20) {
                pageInfo { hasNextPage currentPage lastPage }
                media(type: ANIME$adultFilter, sort: [$sortMap], $statusFilter$genreFilter$formatFilter) {
                  id
                  idMal
                  isAdult
                  format
                  title { romaji english native }
                  coverImage { extraLarge large }
                  bannerImage
                  description(asHtml: false)
                  episodes
                  averageScore
                  seasonYear
                  genres
                  status
                  startDate { year month day }
                  nextAiringEpisode { episode airingAt }
                }
              }
            }
        """.trimIndent()
    // 10 * 60_000L is 600,000 ms; the key includes all five arguments, and isGood is false for
    // pages with no items.
    return cached("anime_${page}_${genre}_${sort}_${format}_${status}", 10 * 60_000L, isGood = { it.items.isNotEmpty() }) {
        val res = http.smartRequest(
            url = "https://graphql.anilist.co",
            method = "POST",
            body = JSONObject().put("query", gql).toString(),
            timeoutMs = 8_500L,
        )
        if (res.status !in 200..299) error("HTTP ${res.status}")
        val root = JSONObject(res.text())
        // A response without data.Page throws, so the caller sees the same failure path as a
        // non-2xx status.
        val pageRoot = root.optJSONObject("data")?.optJSONObject("Page") ?: error("bad response")
        val items = mutableListOf<MediaItem>()
        val media = pageRoot.optJSONArray("media")
        for (i in 0 until (media?.length() ?: 0)) {
            val node = media?.optJSONObject(i) ?: continue
            // The query already asks for isAdult: false; this check and the genre loop below
            // repeat the filter on the client.
            if (!BuildConfig.ENABLE_ADULT_CONTENT && node.optBoolean("isAdult", false)) continue
            if (!BuildConfig.ENABLE_ADULT_CONTENT) {
                val genres = node.optJSONArray("genres")
                var isExcluded = false
                for (g in 0 until (genres?.length() ?: 0)) {
                    val gn = genres?.optString(g) ?: ""
                    if (gn.equals("Hentai", true) || gn.equals("Erotica", true)) {
                        isExcluded = true; break
                    }
                }
                if (isExcluded) continue
            }
            // Nodes that parseAniListNode returns null for are skipped, so items can hold fewer
            // than the 20 requested.
            items += parseAniListNode(node) ?: continue
        }
        val pInfo = pageRoot.optJSONObject("pageInfo")
        CatalogPage(
            items = items,
            hasMore = pInfo?.optBoolean("hasNextPage", false) ?: false,
        )
    }
}
