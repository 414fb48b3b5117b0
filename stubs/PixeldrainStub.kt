/*
 * Stand-in for pixeldrain.com (file host of otakudesu's downloads): /u/ID is the file's page and
 * /api/file/ID the file itself, for the ids of the anime episodes in stubs/data/streams.json.
 */
package stubs

object PixeldrainStub : StubHost {
    private val ids: Map<String, String> by lazy {
        StreamsData.anime.flatMap { a ->
            (1..a.getInt("episodes")).flatMap { ep ->
                StreamsData.ints(a.optJSONArray("qualities")).map { q ->
                    StreamsData.pixeldrainId(a.getString("slug"), ep, q) to "${a.getString("slug")}-$ep-${q}p.mp4"
                }
            }
        }.toMap()
    }

    override fun handle(request: StubRequest): StubResponse? {
        val id = request.path.substringAfterLast('/')
        val name = ids[id] ?: return null
        return when (request.path) {
            "/u/$id" -> StubResponse("<html><head><title>$name ~ pixeldrain</title></head><body></body></html>", "text/html")
            "/api/file/$id" -> StubResponse(StreamMediaStub.mp4(), "video/mp4")
            else -> null
        }
    }
}
