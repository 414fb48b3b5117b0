/*
 * Stand-in for kisskh.ovh (Asian dramas): DramaList/Search by title, DramaList/Drama/ID with its
 * episodes, DramaList/Episode/EP.png (the episode's video) and Sub/EP (its subtitles). The last two
 * need the kkey enc-dec.app gives for that episode. Video points at a StreamMediaStub playlist.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

object KissKhStub : StubHost {
    private val drama = Regex("^/api/DramaList/Drama/(\\d+)$")
    private val video = Regex("^/api/DramaList/Episode/(\\d+)\\.png$")
    private val sub = Regex("^/api/Sub/(\\d+)$")

    /** Episode ids are the drama id times 1000 plus the episode number. */
    private fun episode(epId: Int): Pair<JSONObject, Int>? {
        val d = StreamsData.dramas.firstOrNull { it.getInt("id") == epId / 1000 } ?: return null
        return if (epId % 1000 in 1..d.getInt("episodes")) d to epId % 1000 else null
    }

    private fun denied() = StubResponse("""{"message":"invalid key"}""", status = 403)

    override fun handle(request: StubRequest): StubResponse? {
        val p = request.path
        if (p == "/api/DramaList/Search") {
            val words = StreamsData.tokens(request.query["q"].orEmpty())
            val found = StreamsData.dramas.filter { words.isNotEmpty() && StreamsData.tokens(it.getString("title")).containsAll(words) }
            return StubResponse(JSONArray(found.map {
                JSONObject().put("id", it.getInt("id")).put("title", it.getString("title")).put("episodesCount", it.getInt("episodes"))
            }).toString())
        }
        drama.find(p)?.let { m ->
            val d = StreamsData.dramas.firstOrNull { it.getInt("id") == m.groupValues[1].toInt() } ?: return null
            val eps = (d.getInt("episodes") downTo 1).map { JSONObject().put("id", d.getInt("id") * 1000 + it).put("number", it.toDouble()) }
            return StubResponse(JSONObject().put("id", d.getInt("id")).put("title", d.getString("title"))
                .put("episodesCount", d.getInt("episodes")).put("episodes", JSONArray(eps)).toString())
        }
        video.find(p)?.let { m ->
            val epId = m.groupValues[1].toInt()
            episode(epId) ?: return null
            if (request.query["kkey"] != EncDecStub.kisskhKey("$epId", "vid")) return denied()
            return StubResponse(JSONObject().put("Video", "https://${StreamsData.MEDIA_HOST}/hls/kisskh/$epId/720/index.m3u8").put("ThirdParty", "").toString())
        }
        sub.find(p)?.let { m ->
            val epId = m.groupValues[1].toInt()
            val (d, _) = episode(epId) ?: return null
            if (request.query["kkey"] != EncDecStub.kisskhKey("$epId", "sub")) return denied()
            val subs = d.optJSONArray("subtitles") ?: JSONArray()
            return StubResponse(JSONArray((0 until subs.length()).map { i ->
                val (label, land) = subs.getJSONArray(i).let { it.getString(0) to it.getString(1) }
                JSONObject().put("src", "https://${StreamsData.MEDIA_HOST}/subs/kisskh-$epId-$land.vtt").put("label", label).put("land", land).put("default", i == 0)
            }).toString())
        }
        return null
    }
}
