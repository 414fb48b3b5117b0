/*
 * Stand-in for graphql.anilist.co (AniList GraphQL API) over the anime of stubs/data/catalog.json.
 * It reads the arguments from the query text the app POSTs as {"query": ..., "variables": ...}, each
 * $name taken from the variables:
 * Page(page, perPage) with media(sort, status/status_in, genre_in, format/format_in, search,
 * isAdult) or airingSchedules(airingAt_greater, airingAt_lesser), and Media(id). Every media node
 * carries all fields the app asks for; airing times come from the titles' season schedules.
 */
package stubs

import org.json.JSONObject

object AniListStub : StubHost {
    override fun handle(request: StubRequest): StubResponse? {
        if (request.method != "POST") return null
        val body = runCatching { JSONObject(request.text) }.getOrNull()
        val variables = body?.optJSONObject("variables")
        // A $name missing from the variables stays in the text as written and is then parsed as an
        // argument value, so a status, format, genre or search filter passed that way matches no
        // title, whereas GraphQL treats an omitted variable as an argument not given.
        val query = body?.optString("query")?.takeIf { it.isNotEmpty() }?.let { q ->
            Regex("\\$(\\w+)").replace(q) { m -> variables?.opt(m.groupValues[1])?.let { if (it is String) JSONObject.quote(it) else it.toString() } ?: m.value }
        } ?: return StubResponse("""{"errors":[{"message":"Must provide query string."}]}""", status = 400)
        val anime = CatalogData.titles.filter { it.anilist > 0 }
        val data = JSONObject()
        when {
            "airingSchedules(" in query -> {
                val args = args(query, "airingSchedules")
                val after = args["airingAt_greater"]?.toLong() ?: Long.MIN_VALUE
                val before = args["airingAt_lesser"]?.toLong() ?: Long.MAX_VALUE
                val schedules = anime.flatMap { t -> lastSeason(t).map { t to it } }
                    .filter { (_, e) -> e.airingAt > after && e.airingAt < before }.sortedBy { it.second.airingAt }
                data.put("Page", page(query, schedules) { (t, e) ->
                    JSONObject().put("id", t.anilist * 1000 + e.number).put("airingAt", e.airingAt)
                        .put("timeUntilAiring", e.airingAt - CatalogData.nowSec()).put("episode", e.number).put("media", media(t, anime))
                }.let { (info, list) -> JSONObject().put("pageInfo", info).put("airingSchedules", list) })
            }
            "Page(" in query -> {
                val args = args(query, "media")
                val search = args["search"]?.trim('"')
                val list = anime.filter { t ->
                    val j = t.json
                    (args["status"]?.let { it == j.optString("aniStatus") } ?: true) &&
                        (args["status_in"]?.let { j.optString("aniStatus") in list(it) } ?: true) &&
                        (args["format"]?.let { it == j.optString("format") } ?: true) &&
                        (args["format_in"]?.let { j.optString("format") in list(it) } ?: true) &&
                        (args["genre_in"]?.let { g -> list(g).any { it in j.optJSONArray("aniGenres").strings() } } ?: true) &&
                        (args["isAdult"]?.let { it.toBoolean() == t.adult } ?: true) &&
                        (search == null || t.matches(search))
                }
                // Only the first sort key is used and any later ones are ignored, whereas AniList
                // applies every key of a sort list in order.
                val sorted = when (list(args["sort"] ?: "").firstOrNull()) {
                    "SCORE_DESC" -> list.sortedByDescending { it.vote }
                    "START_DATE_DESC" -> list.sortedByDescending { it.date }
                    "SEARCH_MATCH" -> list.sortedByDescending { it.title.startsWith(search.orEmpty(), true) }
                    else -> list.sortedByDescending { it.popularity }
                }
                data.put("Page", page(query, sorted) { media(it, anime) }.let { (info, l) -> JSONObject().put("pageInfo", info).put("media", l) })
            }
            "Media(" in query -> {
                val id = args(query, "Media")["id"]?.toIntOrNull()
                val t = anime.firstOrNull { it.anilist == id }
                    ?: return StubResponse("""{"errors":[{"message":"Not Found.","status":404}],"data":{"Media":null}}""", status = 404)
                data.put("Media", media(t, anime))
            }
            else -> return StubResponse("""{"errors":[{"message":"Unsupported query"}]}""", status = 400)
        }
        return StubResponse(JSONObject().put("data", data).toString())
    }

    /** name(a: 1, b: [X, Y], c: "text") -> {a=1, b=[X, Y], c="text"} */
    private fun args(query: String, name: String): Map<String, String> {
        val open = Regex("\\b$name\\s*\\(").find(query) ?: return emptyMap()
        val body = query.substring(open.range.last + 1).substringBefore(')')
        return Regex("(\\w+)\\s*:\\s*(\"[^\"]*\"|\\[[^\\]]*\\]|[^,\\s)]+)").findAll(body).associate { it.groupValues[1] to it.groupValues[2] }
    }

    private fun list(v: String) = v.trim('[', ']').split(',').map { it.trim().trim('"') }.filter { it.isNotEmpty() }

    private fun <T> page(query: String, all: List<T>, node: (T) -> JSONObject): Pair<JSONObject, org.json.JSONArray> {
        val a = args(query, "Page")
        val page = a["page"]?.toIntOrNull() ?: 1
        val perPage = a["perPage"]?.toIntOrNull() ?: 50
        val lastPage = maxOf(1, (all.size + perPage - 1) / perPage)
        val info = JSONObject().put("total", all.size).put("currentPage", page).put("lastPage", lastPage).put("hasNextPage", page < lastPage)
        return info to jsonArray(all.drop((page - 1) * perPage).take(perPage).map(node))
    }

    /** AniList entries stand for the title's latest season. */
    private fun lastSeason(t: Title): List<Episode> = t.episodes.filter { it.season == (t.episodes.maxOfOrNull { e -> e.season } ?: 1) }

    private fun media(t: Title, anime: List<Title>, withRelations: Boolean = true): JSONObject {
        val j = t.json
        val eps = lastSeason(t)
        val start = eps.firstOrNull()?.airDate ?: t.date
        val next = eps.firstOrNull { it.airingAt > CatalogData.nowSec() }
        val cover = "https://s4.anilist.co/file/anilistcdn/media/anime/cover/large/bx${t.anilist}.jpg"
        val o = JSONObject()
            .put("id", t.anilist)
            .put("idMal", if (j.has("mal")) j.getInt("mal") else JSONObject.NULL)
            .put("isAdult", t.adult)
            .put("format", j.optString("format", "TV"))
            .put("title", JSONObject().put("romaji", t.title).put("english", t.title).put("native", j.optString("native", t.title)))
            .put("coverImage", JSONObject().put("extraLarge", cover).put("large", cover).put("medium", cover))
            .put("bannerImage", "https://s4.anilist.co/file/anilistcdn/media/anime/banner/${t.anilist}.jpg")
            .put("description", j.optString("overview"))
            .put("episodes", if (j.optString("format") == "MOVIE") 1 else eps.size)
            .put("duration", j.optInt("runtime"))
            .put("averageScore", if (t.vote > 0) Math.round(t.vote * 10).toInt() else JSONObject.NULL)
            .put("popularity", t.popularity.toInt())
            .put("seasonYear", start.take(4).toInt())
            .put("genres", jsonArray(j.optJSONArray("aniGenres").strings()))
            .put("status", j.optString("aniStatus"))
            .put("startDate", JSONObject().put("year", start.take(4).toInt()).put("month", start.substring(5, 7).toInt()).put("day", start.substring(8, 10).toInt()))
            .put("studios", JSONObject().put("nodes", jsonArray(listOfNotNull(j.optString("studio", null)?.let { JSONObject().put("name", it) }))))
            .put("nextAiringEpisode", if (j.optString("aniStatus") == "FINISHED" || next == null) JSONObject.NULL else
                JSONObject().put("episode", next.number).put("airingAt", next.airingAt).put("timeUntilAiring", next.airingAt - CatalogData.nowSec()))
            .put("streamingEpisodes", jsonArray(j.optJSONArray("streamingEpisodes").strings().mapIndexed { i, name ->
                JSONObject().put("title", "Episode ${i + 1} - $name")
                    .put("thumbnail", "https://s4.anilist.co/file/anilistcdn/media/anime/episode/${t.anilist}-${i + 1}.jpg")
            }))
            .put("characters", JSONObject().put("nodes", jsonArray(j.optJSONArray("cast").let { c ->
                (0 until (c?.length() ?: 0)).map { i ->
                    JSONObject().put("name", JSONObject().put("full", c!!.getJSONArray(i).getString(1)))
                        .put("image", JSONObject().put("medium", "https://s4.anilist.co/file/anilistcdn/character/medium/b${t.anilist}$i.png"))
                }
            })))
        // Recommendations here are just the ten most popular other anime, each without its own
        // recommendations, and do not come from per-title user recommendations as AniList's do.
        if (withRelations) o.put("recommendations", JSONObject().put("nodes", jsonArray(
            anime.filter { it !== t }.sortedByDescending { it.popularity }.take(10)
                .map { JSONObject().put("mediaRecommendation", media(it, anime, false)) },
        )))
        return o
    }
}
