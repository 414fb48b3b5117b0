/*
 * Stand-in for the Stremio OpenSubtitles add-on (opensubtitles-v3.strem.io: /subtitles/movie/ttN.json
 * and /subtitles/series/ttN:S:E.json, {"subtitles":[{id,url,lang}]}) and for subs5.strem.io, which
 * serves the files as UTF-8 text. Data: stubs/data/subtitles.tsv.
 */
package stubs

object StremioSubtitlesStub : StubHost {
    override fun handle(request: StubRequest): StubResponse? {
        // Paths with the add-on protocol's extra segment before .json (such as videoHash=…) don't
        // match and get a 404 here.
        val m = Regex("^/subtitles/(movie|series)/(tt\\d+)(?::(\\d+):(\\d+))?\\.json$").find(request.path) ?: return null
        val (type, imdb, s, e) = m.destructured
        val found = SubtitleStubData.on("stremio").filter {
            it.imdb == imdb && (type == "movie" || (it.season == s.toIntOrNull() && it.episode == e.toIntOrNull()))
        }.sortedByDescending { it.downloads }
        val items = found.joinToString(",") {
            """{"id":"${it.id}","url":"https://subs5.strem.io/en/download/subencoding-stremio-utf8/src-api/file/${it.id}","lang":"${it.lang}"}"""
        }
        return StubResponse("""{"subtitles":[$items]}""")
    }
}

object StremioSubtitleFilesStub : StubHost {
    override fun handle(request: StubRequest): StubResponse? {
        val id = Regex("/file/(\\d+)$").find(request.path)?.groupValues?.get(1)?.toIntOrNull()
        val sub = SubtitleStubData.byId("stremio", id) ?: return null
        return StubResponse(sub.bytes(), "text/plain; charset=utf-8")
    }
}
