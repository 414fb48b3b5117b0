/*
 * Stand-in for api.themoviedb.org (TMDB API v3) over the catalog of stubs/data/catalog.json:
 * discover movie/tv (original language, with/without genres, release/first-air/air date windows,
 * vote count, sort_by, page), trending, search (multi, movie, tv), movie and tv details with
 * append_to_response (credits, recommendations, similar, external_ids, release_dates,
 * content_ratings) and tv seasons, in en-US or id-ID (titles and overviews the data has in id).
 */
package stubs

import org.json.JSONObject

object TmdbStub : StubHost {
    private const val PAGE_SIZE = 20

    override fun handle(request: StubRequest): StubResponse? {
        val parts = request.path.removePrefix("/3/").split('/')
        val q = request.query
        val lang = q["language"] ?: "en-US"
        val result = when {
            parts.size == 2 && parts[0] == "discover" -> page(discover(parts[1], q), q, lang, false)
            // The time window in the path (day or week) is ignored, so both return the same
            // released titles by popularity, unlike TMDB, whose lists differ by window.
            parts.size == 3 && parts[0] == "trending" ->
                page(released(parts[1]).sortedByDescending { it.popularity }, q, lang, true)
            // A multi search here returns only movies and shows, never TMDB's person results.
            parts.size == 2 && parts[0] == "search" -> page(search(parts[1], q), q, lang, parts[1] == "multi")
            parts.size == 2 && (parts[0] == "movie" || parts[0] == "tv") ->
                find(parts[0], parts[1])?.let { details(it, lang, q["append_to_response"].orEmpty().split(',')) }
            parts.size == 4 && parts[0] == "tv" && parts[2] == "season" ->
                find("tv", parts[1])?.let { season(it, parts[3].toIntOrNull() ?: -1, lang) }
            else -> null
        } ?: return StubResponse("""{"success":false,"status_code":34,"status_message":"The resource you requested could not be found."}""", status = 404)
        return StubResponse(result.toString())
    }

    private fun onTmdb(media: String) = CatalogData.titles.filter { it.tmdb > 0 && (media == "all" || media == "multi" || it.media == media) }
    private fun released(media: String) = onTmdb(media).filter { it.date <= CatalogData.today() }
    private fun find(media: String, id: String) = onTmdb(media).firstOrNull { it.tmdb.toString() == id }

    private fun discover(media: String, q: Map<String, String>): List<Title> {
        val dateKey = if (media == "movie") "primary_release_date" else "first_air_date"
        // Adult titles are left out only when include_adult=false is sent, while TMDB leaves them
        // out by default.
        var list = onTmdb(media).filter { t ->
            (q["with_original_language"]?.split('|')?.contains(t.lang) ?: true) &&
                (q["with_genres"]?.let { g -> g.split(',').all { all -> all.split('|').any { it.toInt() in t.genreIds } } } ?: true) &&
                (q["without_genres"]?.split(',')?.none { it.toInt() in t.genreIds } ?: true) &&
                (q["$dateKey.gte"] ?: q["release_date.gte"])?.let { t.date >= it } ?: true &&
                (q["$dateKey.lte"] ?: q["release_date.lte"])?.let { t.date <= it } ?: true &&
                (q["air_date.gte"] == null && q["air_date.lte"] == null || t.episodes.any {
                    it.airDate >= (q["air_date.gte"] ?: "") && it.airDate <= (q["air_date.lte"] ?: "9999")
                }) &&
                (q["vote_count.gte"]?.let { t.json.optInt("votes") >= it.toInt() } ?: true) &&
                (q["include_adult"] != "false" || !t.adult)
        }
        val (field, dir) = (q["sort_by"] ?: "popularity.desc").split('.').let { it[0] to it.getOrElse(1) { "desc" } }
        list = when (field) {
            "vote_average" -> list.sortedBy { it.vote }
            "vote_count" -> list.sortedBy { it.json.optInt("votes") }
            "primary_release_date", "release_date", "first_air_date" -> list.sortedBy { it.date }
            else -> list.sortedBy { it.popularity }
        }
        return if (dir == "desc") list.reversed() else list
    }

    private fun search(media: String, q: Map<String, String>): List<Title> {
        val query = q["query"].orEmpty()
        val year = q["first_air_date_year"] ?: q["primary_release_year"] ?: q["year"]
        return onTmdb(media).filter { query.isNotBlank() && it.matches(query) && (year == null || it.date.startsWith(year)) }
            .sortedByDescending { it.popularity }
    }

    private fun page(list: List<Title>, q: Map<String, String>, lang: String, mediaType: Boolean): JSONObject {
        val page = q["page"]?.toIntOrNull() ?: 1
        val totalPages = maxOf(1, (list.size + PAGE_SIZE - 1) / PAGE_SIZE)
        return JSONObject()
            .put("page", page)
            .put("results", jsonArray(list.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { item(it, lang, mediaType) }))
            .put("total_pages", totalPages)
            .put("total_results", list.size)
    }

    private fun item(t: Title, lang: String, mediaType: Boolean): JSONObject {
        val movie = t.media == "movie"
        return JSONObject()
            .put("id", t.tmdb)
            .put(if (movie) "title" else "name", t.titleIn(lang))
            .put(if (movie) "original_title" else "original_name", t.json.optString("original", t.json.optString("native", t.title)))
            .put(if (movie) "release_date" else "first_air_date", t.date)
            .put("original_language", t.lang)
            .put("overview", t.overviewIn(lang))
            .put("poster_path", "/p${t.tmdb}.jpg")
            .put("backdrop_path", "/b${t.tmdb}.jpg")
            .put("vote_average", t.vote)
            .put("vote_count", t.json.optInt("votes"))
            .put("popularity", t.popularity)
            .put("genre_ids", jsonArray(t.genreIds))
            .put("adult", t.adult)
            .apply { if (mediaType) put("media_type", t.media) }
    }

    private fun episode(t: Title, e: Episode, lang: String) = JSONObject()
        .put("id", t.tmdb * 1000 + e.season * 100 + e.number)
        .put("season_number", e.season)
        .put("episode_number", e.number)
        .put("name", "Episode ${e.number}")
        .put("overview", if (lang.startsWith("id")) "" else "${t.title}, season ${e.season}, episode ${e.number}.")
        .put("air_date", e.airDate)
        .put("still_path", "/s${t.tmdb}_${e.season}_${e.number}.jpg")
        .put("runtime", t.json.optInt("runtime"))
        .put("vote_average", if (e.airDate <= CatalogData.today()) t.vote else 0.0)

    private fun details(t: Title, lang: String, append: List<String>): JSONObject {
        val movie = t.media == "movie"
        val today = CatalogData.today()
        val o = item(t, lang, false)
            .put("genres", jsonArray(t.genreIds.map { JSONObject().put("id", it).put("name", CatalogData.genres[it]) }))
            .put("tagline", t.json.optString("tagline"))
        if (movie) {
            o.put("runtime", t.json.optInt("runtime")).put("imdb_id", t.json.optString("imdb", null))
                .put("status", if (t.date <= today) "Released" else "Post Production")
        } else {
            val seasons = t.episodes.groupBy { it.season }
            o.put("episode_run_time", jsonArray(listOf(t.json.optInt("runtime"))))
                .put("status", t.json.optString("status", "Ended"))
                .put("networks", jsonArray(listOfNotNull(t.json.optString("network", null)?.let { JSONObject().put("name", it) })))
                .put("number_of_seasons", seasons.size)
                .put("number_of_episodes", t.episodes.size)
                .put("seasons", jsonArray(seasons.map { (n, eps) ->
                    JSONObject().put("season_number", n).put("name", if (lang.startsWith("id")) "Musim $n" else "Season $n")
                        .put("episode_count", eps.size).put("air_date", eps.first().airDate)
                }))
                .put("last_episode_to_air", t.episodes.lastOrNull { it.airDate <= today }?.let { episode(t, it, lang) } ?: JSONObject.NULL)
                .put("next_episode_to_air", t.episodes.firstOrNull { it.airDate > today }?.let { episode(t, it, lang) } ?: JSONObject.NULL)
        }
        val cert = t.json.optJSONObject("cert") ?: JSONObject()
        val related = released(t.media).filter { it !== t }
        // Recommendations and similar carry only a results array here, without TMDB's page,
        // total_pages and total_results fields, and credits have a cast but no crew.
        for (key in append) when (key) {
            "credits" -> o.put("credits", JSONObject().put("cast", jsonArray(t.json.optJSONArray("cast").let { c ->
                (0 until (c?.length() ?: 0)).map { i ->
                    JSONObject().put("name", c!!.getJSONArray(i).getString(0)).put("character", c.getJSONArray(i).getString(1))
                        .put("profile_path", "/c${t.tmdb}_$i.jpg").put("order", i)
                }
            })))
            "recommendations" -> o.put("recommendations", JSONObject().put("results",
                jsonArray(related.filter { r -> r.genreIds.any { it in t.genreIds } }.sortedByDescending { it.popularity }.map { item(it, lang, true) })))
            "similar" -> o.put("similar", JSONObject().put("results", jsonArray(related.filter { it.lang == t.lang }.map { item(it, lang, false) })))
            "external_ids" -> o.put("external_ids", JSONObject().put("imdb_id", t.json.optString("imdb", null) ?: JSONObject.NULL))
            "release_dates" -> if (movie) o.put("release_dates", JSONObject().put("results", jsonArray(cert.keys().asSequence().map { c ->
                JSONObject().put("iso_3166_1", c).put("release_dates", jsonArray(listOf(JSONObject().put("certification", cert.getString(c)).put("type", 3))))
            }.toList())))
            "content_ratings" -> if (!movie) o.put("content_ratings", JSONObject().put("results", jsonArray(cert.keys().asSequence().map { c ->
                JSONObject().put("iso_3166_1", c).put("rating", cert.getString(c))
            }.toList())))
        }
        return o
    }

    private fun season(t: Title, n: Int, lang: String): JSONObject? {
        val eps = t.episodes.filter { it.season == n }.ifEmpty { return null }
        return JSONObject().put("season_number", n).put("name", if (lang.startsWith("id")) "Musim $n" else "Season $n")
            .put("air_date", eps.first().airDate).put("episodes", jsonArray(eps.map { episode(t, it, lang) }))
    }
}
