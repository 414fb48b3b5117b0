/*
 * Stand-in for arm.haglund.dev (anime id mapping, /api/v2/ids?source=anilist|myanimelist&id=N):
 * maps an AniList or MyAnimeList id of stubs/data/catalog.json to its other ids.
 */
package stubs

import org.json.JSONObject

object ArmStub : StubHost {
    override fun handle(request: StubRequest): StubResponse? {
        if (request.path != "/api/v2/ids") return null
        val id = request.query["id"]?.toIntOrNull() ?: return StubResponse("""{"error":"id required"}""", status = 400)
        val key = when (request.query["source"]) {
            "anilist" -> "anilist"
            "myanimelist" -> "mal"
            else -> return StubResponse("""{"error":"unknown source"}""", status = 400)
        }
        val t = CatalogData.titles.firstOrNull { it.json.optInt(key) == id } ?: return StubResponse("null", status = 404)
        fun idOrNull(v: Int) = if (v > 0) v else JSONObject.NULL
        // Only these four ids are returned, each null when unknown; the real ARM service also
        // gives other sites' ids, such as anidb and kitsu.
        return StubResponse(
            JSONObject()
                .put("anilist", idOrNull(t.anilist))
                .put("myanimelist", idOrNull(t.json.optInt("mal")))
                .put("themoviedb", idOrNull(t.tmdb))
                .put("imdb", t.json.optString("imdb", null) ?: JSONObject.NULL)
                .toString(),
        )
    }
}
