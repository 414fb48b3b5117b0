/*
 * Stand-in for subf2m.co: /subtitles/searchbytitle?query=Q lists matching titles ("Title (Year)",
 * series as "Title - First Season (Year)"), /subtitles/<title>/<language> lists that title's
 * subtitles in one language, and /subtitles/<title>/<language>/<id>/download is the zip (a season
 * pack holds one file per episode), refused without a Referer of the site. Data:
 * stubs/data/subtitles.tsv.
 */
package stubs

object Subf2mStub : StubHost {
    private val ordinals = listOf("First", "Second", "Third", "Fourth", "Fifth")

    private fun titleName(s: StubSubtitle) =
        if (s.season > 0) "${s.title} - ${ordinals[s.season - 1]} Season (${s.year})" else "${s.title} (${s.year})"

    private fun titleSlug(s: StubSubtitle) = SubtitleStubData.slug(titleName(s).substringBeforeLast(" ("))

    override fun handle(request: StubRequest): StubResponse? {
        val subs = SubtitleStubData.on("subf2m")
        if (request.path == "/subtitles/searchbytitle") {
            val q = request.query["query"].orEmpty().lowercase().trim()
            val items = subs.filter { q.isNotEmpty() && it.title.lowercase().contains(q) }.distinctBy { titleSlug(it) }
                .joinToString("") { """<li><div class="title"><a href="/subtitles/${titleSlug(it)}">${titleName(it)}</a></div></li>""" }
            return SubtitleStubData.html("<div class=\"search-result\"><ul>$items</ul></div>")
        }
        val parts = request.path.removePrefix("/subtitles/").split('/')
        if (parts.size == 2) {
            val items = subs.filter { titleSlug(it) == parts[0] && it.languageName.lowercase() == parts[1] }.joinToString("") { s ->
                """<li class="item"><span class="language">${s.languageName}</span> """ +
                    """<a href="/subtitles/${parts[0]}/${parts[1]}/${s.id}">${s.release}</a></li>"""
            }
            return SubtitleStubData.html("<ul class=\"sublist larglist\">$items</ul>")
        }
        if (parts.size == 4 && parts[3] == "download") {
            val sub = subs.firstOrNull { it.id == parts[2].toIntOrNull() && titleSlug(it) == parts[0] } ?: return null
            if (request.headers["referer"]?.startsWith("https://subf2m.co") != true) return StubResponse("forbidden", "text/plain", 403)
            return StubResponse(sub.zip(), "application/zip")
        }
        return null
    }
}
