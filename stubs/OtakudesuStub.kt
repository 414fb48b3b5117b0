/*
 * Stand-in for otakudesu.blog (Indonesian anime episodes) and the desustream.info embed it hands
 * out: search results (/?s=&post_type=anime), series pages with their episode list, episode pages
 * with pixeldrain download links per quality and a "desu" mirror, and admin-ajax.php, which gives
 * a nonce and, for a mirror posted with that nonce, the embed page whose googlevideo URL
 * StreamMediaStub serves.
 */
package stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object OtakudesuStub : StubHost {
    private const val NONCE_ACTION = "aa1208d27f29ca340c92c66d1926f13f"
    private const val MIRROR_ACTION = "2a3505c93b0035d3f455df82bf976b84"
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val episodePage = Regex("^/episode/(.+)-episode-(\\d+)-sub-indo/?$")

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun bySlug(slug: String) = StreamsData.anime.firstOrNull { it.getString("slug") == slug }
    private fun bySlugBase(base: String) = StreamsData.anime.firstOrNull { it.getString("slug").removeSuffix("-sub-indo") == base }

    override fun handle(request: StubRequest): StubResponse? {
        if (request.host == "desustream.info") return embed(request)
        val p = request.path
        return when {
            p == "/" && request.query["post_type"] == "anime" -> search(request.query["s"].orEmpty())
            p.startsWith("/anime/") -> bySlug(p.removePrefix("/anime/").trimEnd('/'))?.let { series(it) }
            p == "/wp-admin/admin-ajax.php" && request.method == "POST" -> ajax(StubServer.parseQuery(request.text))
            else -> episodePage.find(p)?.let { m ->
                val a = bySlugBase(m.groupValues[1]) ?: return null
                val ep = m.groupValues[2].toInt()
                if (StreamsData.hasEpisode(a, ep)) episode(a, ep) else null
            }
        }
    }

    private fun html(body: String) = StubResponse("<html><body>$body</body></html>", "text/html")

    private fun search(q: String): StubResponse {
        val words = StreamsData.tokens(q)
        val found = StreamsData.anime.filter { words.isNotEmpty() && StreamsData.tokens(it.getString("title")).containsAll(words) }
        return html("<div class=\"page\"><ul class=\"chivsrc\">" + found.joinToString("") {
            "<li><img src=\"\"><h2><a href=\"https://otakudesu.blog/anime/${it.getString("slug")}/\">${it.getString("title")} Subtitle Indonesia</a></h2></li>"
        } + "</ul></div>")
    }

    private fun series(a: JSONObject): StubResponse {
        val base = a.getString("slug").removeSuffix("-sub-indo")
        val title = a.getString("title")
        val eps = (a.getInt("episodes") downTo 1).joinToString("") {
            "<li><span><a href=\"https://otakudesu.blog/episode/$base-episode-$it-sub-indo/\">$title Episode $it Subtitle Indonesia</a></span></li>"
        }
        return html("<div class=\"episodelist\"><ul><li><span><a href=\"https://otakudesu.blog/batch/$base-batch-sub-indo/\">$title Batch Subtitle Indonesia</a></span></li></ul></div>" +
            "<div class=\"episodelist\"><ul>$eps</ul></div>")
    }

    private fun episode(a: JSONObject, ep: Int): StubResponse {
        val slug = a.getString("slug")
        val qualities = StreamsData.ints(a.optJSONArray("qualities"))
        val mirrors = qualities.joinToString("") { q ->
            val content = b64(JSONObject().put("id", "${a.getInt("mal")}-$ep").put("i", 0).put("q", "${q}p").toString())
            "<ul class=\"m${q}p\"><li><a href=\"#\" data-content=\"$content\">desudesu</a></li><li><a href=\"#\" data-content=\"$content\">yourupload</a></li></ul>"
        }
        val downloads = qualities.joinToString("") { q ->
            "<li><strong>Mp4 ${q}p</strong><a href=\"https://pixeldrain.com/u/${StreamsData.pixeldrainId(slug, ep, q)}\">Pdrain</a> <a href=\"https://acefile.example/f/$q\">Acefile</a></li>"
        }
        return html("<div class=\"mirrorstream\">$mirrors</div><div class=\"download\"><ul>$downloads</ul></div>")
    }

    private fun ajax(form: Map<String, String>): StubResponse = when (form["action"]) {
        NONCE_ACTION -> StubResponse(JSONObject().put("data", StreamsData.hex("nonce:${System.nanoTime()}", 10).also { nonces += it }).toString())
        MIRROR_ACTION -> {
            val (mal, ep) = form["id"].orEmpty().split('-').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 }
                ?: return StubResponse("0", status = 400)
            val known = StreamsData.anime.any { it.getInt("mal") == mal && StreamsData.hasEpisode(it, ep) }
            if (form["nonce"] !in nonces || !known) StubResponse("0", status = 403)
            else StubResponse(JSONObject().put("data", b64(
                "<div class=\"responsive-embed-stream\"><iframe src=\"https://desustream.info/dstream/ondesu/v5/index.php?id=$mal-$ep-${form["q"]}\" allowfullscreen></iframe></div>"
            )).toString())
        }
        else -> StubResponse("0", status = 400)
    }

    private fun embed(request: StubRequest): StubResponse? {
        val id = request.query["id"] ?: return null
        val url = "https://${StreamsData.GOOGLEVIDEO_HOST}/videoplayback?id=$id&amp;itag=22&amp;source=blogger"
        return html("<script>var player = jwplayer('player').setup({sources: [{'file':'$url','type':'video/mp4'}]});</script>")
    }
}
