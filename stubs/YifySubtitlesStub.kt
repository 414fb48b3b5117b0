/*
 * Stand-in for yifysubtitles.ch: /movie-imdb/ttN is a table of the film's subtitles (rating,
 * language, release link /subtitles/<slug>-<id>), and /subtitle/<slug>-<id>.zip the zipped file,
 * refused without a Referer of the site. Data: stubs/data/subtitles.tsv.
 */
package stubs

object YifySubtitlesStub : StubHost {
    override fun handle(request: StubRequest): StubResponse? {
        Regex("^/movie-imdb/(tt\\d+)$").find(request.path)?.let { m ->
            val rows = SubtitleStubData.on("yify").filter { it.imdb == m.groupValues[1] }.joinToString("") { s ->
                val slug = SubtitleStubData.slug("${s.title} ${s.year} ${s.languageName} yify ${s.id}")
                """<tr data-id="${s.id}"><td class="rating-cell"><span class="label">${s.downloads / 100}</span></td>""" +
                    """<td class="flag-cell"><span class="sub-lang">${s.languageName}</span></td>""" +
                    """<td><a href="/subtitles/$slug"><span class="text-muted">subtitle</span> ${s.release}</a></td></tr>"""
            }
            return SubtitleStubData.html("<table class=\"other-subs\"><tbody>$rows</tbody></table>")
        }
        val id = Regex("^/subtitle/[a-z0-9-]+-(\\d+)\\.zip$").find(request.path)?.groupValues?.get(1)?.toIntOrNull()
        val sub = SubtitleStubData.byId("yify", id) ?: return null
        if (request.headers["referer"]?.startsWith("https://yifysubtitles.ch") != true) return StubResponse("forbidden", "text/plain", 403)
        return StubResponse(sub.zip(), "application/zip")
    }
}
