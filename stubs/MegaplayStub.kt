/*
 * Stand-in for megaplay.buzz (anime embeds by MyAnimeList id): /stream/mal/MAL/EP/sub|dub answers
 * the player page with its data-id, and /stream/getSources?id= answers the sources sealed for
 * enc-dec.app (file, tracks, and the title's intro and outro from the data), pointing at
 * StreamMediaStub. Episodes listed as "broken" in stubs/data/streams.json answer 500.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

object MegaplayStub : StubHost {
    private val page = Regex("^/stream/mal/(\\d+)/(\\d+)/(sub|dub)$")

    private fun find(mal: Int, ep: Int) = StreamsData.anime.firstOrNull { it.getInt("mal") == mal && StreamsData.hasEpisode(it, ep) }

    override fun handle(request: StubRequest): StubResponse? {
        page.find(request.path)?.let { m ->
            val (mal, ep, type) = m.destructured
            find(mal.toInt(), ep.toInt()) ?: return null
            return StubResponse(
                """<html><body><div id="megaplay-player" data-id="$mal-$ep-$type" data-realid="$mal"></div></body></html>""",
                "text/html"
            )
        }
        if (request.path != "/stream/getSources") return null
        if (request.headers["x-requested-with"] != "XMLHttpRequest") return StubResponse("forbidden", "text/plain", 403)
        val (mal, ep, type) = request.query["id"].orEmpty().split('-').takeIf { it.size == 3 } ?: return null
        val a = find(mal.toInt(), ep.toInt()) ?: return null
        if (ep.toInt() in StreamsData.ints(a.optJSONArray("broken"))) {
            return StubResponse("""{"error":"server error"}""", status = 500)
        }
        val base = "https://${StreamsData.MEDIA_HOST}"
        val tracks = JSONArray()
        a.optJSONArray("subtitles")?.let { subs ->
            for (i in 0 until subs.length()) {
                tracks.put(JSONObject().put("file", "$base/subs/megaplay-$mal-$ep-$i.vtt").put("label", subs.getString(i)).put("kind", "captions"))
            }
        }
        tracks.put(JSONObject().put("file", "$base/subs/thumbnails-$mal-$ep.vtt").put("kind", "thumbnails"))
        val sources = JSONObject()
            .put("file", "$base/hls/megaplay/$mal/$ep/$type/master.m3u8")
            .put("tracks", tracks)
        for (part in listOf("intro", "outro")) {
            val (start, end) = StreamsData.ints(a.optJSONArray(part)).takeIf { it.size == 2 } ?: continue
            sources.put(part, JSONObject().put("start", start).put("end", end))
        }
        return StubResponse(
            JSONObject().put("sources", "").put("enc", EncDecStub.seal(sources.toString())).put("tracks", JSONArray()).toString()
        )
    }
}
