/*
 * Stand-in for rest.opensubtitles.org (the old REST search: /search/episode-N/imdbid-N/query-Q/
 * season-N/sublanguageid-L, a JSON array of files, refused without an X-User-Agent header) and
 * for dl.opensubtitles.org, which serves each file gzipped. Data: stubs/data/subtitles.tsv.
 * `down` makes the search answer 503, as the service does when it is overloaded.
 */
package stubs

import java.net.URLDecoder

object OpenSubtitlesRestStub : StubHost {
    @Volatile var down = false

    override fun handle(request: StubRequest): StubResponse? {
        if (!request.path.startsWith("/search/")) return null
        if (down) return StubResponse("Service Unavailable", "text/plain", 503)
        if (request.headers["x-user-agent"].isNullOrBlank()) return StubResponse("""{"error":"no user agent"}""", status = 403)
        val params = request.path.removePrefix("/search/").split('/').associate {
            it.substringBefore('-') to URLDecoder.decode(it.substringAfter('-'), "UTF-8")
        }
        val imdb = params["imdbid"]?.toIntOrNull()
        val query = params["query"]?.lowercase()
        val season = params["season"]?.toIntOrNull()
        val episode = params["episode"]?.toIntOrNull()
        val found = SubtitleStubData.on("rest").filter { s ->
            (imdb == null || SubtitleStubData.imdbDigits(s.imdb) == imdb) &&
                (query == null || s.title.lowercase().contains(query)) &&
                (season == null || s.season == season) && (episode == null || s.episode == episode) &&
                (params["sublanguageid"] == null || s.lang == params["sublanguageid"])
        }
        val items = found.joinToString(",") { s ->
            """{"IDSubtitleFile":"${s.id}","SubFileName":"${s.release}.${s.format}","SubLanguageID":"${s.lang}",""" +
                """"LanguageName":"${s.languageName}","SubFormat":"${s.format}","MovieReleaseName":"${s.release}",""" +
                """"MovieName":"${s.title}","MovieYear":"${s.year}","IDMovieImdb":"${SubtitleStubData.imdbDigits(s.imdb)}",""" +
                """"SeriesSeason":"${s.season}","SeriesEpisode":"${s.episode}","SubDownloadsCnt":"${s.downloads}",""" +
                """"SubDownloadLink":"https://dl.opensubtitles.org/en/download/src-api/vrf-19a30c55/filead/${s.id}.gz"}"""
        }
        return StubResponse("[$items]")
    }
}

object OpenSubtitlesDownloadStub : StubHost {
    override fun handle(request: StubRequest): StubResponse? {
        val id = Regex("/filead/(\\d+)\\.gz$").find(request.path)?.groupValues?.get(1)?.toIntOrNull()
        val sub = SubtitleStubData.byId("rest", id) ?: return null
        return StubResponse(sub.gzip(), "application/x-gzip")
    }
}
