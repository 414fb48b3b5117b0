/*
 * Stand-in for the video sites the Nuvio plugins scrape, as one host, nuvio-site.example, over the
 * titles of stubs/data/nuvio-site.json (our own stand-in plugins call it; the real plugins' sites
 * can't be reached). Pages by TMDB id:
 *  - /movie/ID?token=MD5("ID:nuvio"): an HTML page, h1 title and one a.source link per quality;
 *    403 on a wrong token.
 *  - /api/movie/ID, /api/tv/ID: JSON {title, files:[{quality, path}]} for titles of that type with
 *    "api", else an HTML 404.
 *  - /status/ID: JSON {ready, title, quality, url}; ready only for titles with "ready".
 * The media they link to, for each of the title's qualities: /hls/ID/Q.m3u8 (a media playlist of
 * MPEG-TS segments in that picture size, from StreamMediaStub) and /files/ID/Q.mp4 (its small MP4).
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object NuvioSiteStub : StubHost {
    private const val SITE = "https://nuvio-site.example"
    private val titles by lazy { JSONObject(StubServer.data("nuvio-site.json")).getJSONObject("titles") }
    private val sizes = mapOf("1080p" to (1920 to 1088), "720p" to (1280 to 720))

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun html404() = StubResponse("<html><body><h1>404 Not Found</h1></body></html>", "text/html", 404)

    override fun handle(request: StubRequest): StubResponse? {
        val parts = request.path.trim('/').split('/')
        // the title's id follows the page's kind: /movie/ID, /api/TYPE/ID, /status/ID, /hls/ID/..., /files/ID/...
        val id = parts.getOrNull(if (parts[0] == "api") 2 else 1)
        val t = titles.optJSONObject(id ?: "") ?: return html404()
        val sources = t.getJSONArray("sources").let { a -> List(a.length()) { a.getString(it) } }
        val media = t.optString("media", "movie")
        return when {
            parts.size == 2 && parts[0] == "movie" && media == "movie" -> {
                if (request.query["token"] != md5("$id:nuvio")) return StubResponse("forbidden", "text/plain", 403)
                val links = sources.joinToString("") { q ->
                    """<li><a class="source" data-quality="$q" href="$SITE/hls/$id/$q.m3u8">$q</a></li>"""
                }
                StubResponse("<!DOCTYPE html><html><body><h1>${t.getString("title")}</h1><ul>$links</ul></body></html>", "text/html")
            }
            parts.size == 3 && parts[0] == "api" && parts[1] == media -> {
                if (!t.optBoolean("api")) return html404()
                val files = JSONArray(sources.map { q -> JSONObject().put("quality", q).put("path", "/files/$id/$q.mp4") })
                StubResponse(JSONObject().put("title", t.getString("title")).put("files", files).toString())
            }
            parts.size == 2 && parts[0] == "status" -> StubResponse(
                JSONObject().put("ready", t.optBoolean("ready")).put("title", t.getString("title"))
                    .put("quality", sources.first()).put("url", "$SITE/files/$id/${sources.first()}.mp4").toString()
            )
            parts.size == 3 && parts[0] == "files" && parts[2].removeSuffix(".mp4") in sources -> StubResponse(StreamMediaStub.mp4(), "video/mp4")
            parts.size == 3 && parts[0] == "hls" && parts[2].removeSuffix(".m3u8") in sources ->
                StreamMediaStub.mediaPlaylist("${parts[2].removeSuffix(".m3u8")}/")
            parts.size == 4 && parts[0] == "hls" && parts[2] in sources && parts[3].endsWith(".ts") -> {
                val (w, h) = sizes[parts[2]] ?: return null
                StubResponse(StreamMediaStub.tsSegment(w, h), "video/mp2t")
            }
            else -> null
        }
    }
}
