/*
 * The catalog behind the TMDB, AniList and ARM stand-ins (stubs/data/catalog.json): movies, series,
 * Korean and Chinese dramas and anime. Dates in the file are day offsets from today, so release
 * dates, episode air dates and airing times always sit around the moment the stand-in runs.
 */
package stubs

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class Episode(val season: Int, val number: Int, val airingAt: Long) {
    val airDate: String get() = CatalogData.isoDate(airingAt * 1000)
}

class Title(val json: JSONObject) {
    val tmdb: Int = json.optInt("tmdb", 0)
    val anilist: Int = json.optInt("anilist", 0)
    val media: String = json.getString("media")
    val title: String = json.getString("title")
    val lang: String = json.getString("lang")
    val genreIds: List<Int> = json.optJSONArray("genres").ints()
    val vote: Double = json.optDouble("vote", 0.0)
    val popularity: Double = json.optDouble("popularity", 0.0)
    val date: String = CatalogData.isoDate(CatalogData.dayStart(json.optInt("date")))
    val adult: Boolean = json.optBoolean("adult", false)

    /** Every episode of every season, numbered per season. */
    val episodes: List<Episode> by lazy {
        json.optJSONArray("seasons").objects().flatMapIndexed { i, s ->
            val (h, m) = s.optString("time", "00:00").split(':').map { it.toInt() }
            (1..s.getInt("episodes")).map { n ->
                val day = s.getInt("start") + (n - 1) * s.optInt("every", 7)
                Episode(i + 1, n, (CatalogData.dayStart(day) + (h * 60 + m) * 60_000L) / 1000)
            }
        }
    }

    fun titleIn(language: String): String = if (language.startsWith("id")) json.optString("title_id", title) else title
    fun overviewIn(language: String): String = if (language.startsWith("id")) json.optString("overview_id", json.optString("overview")) else json.optString("overview")
    fun matches(q: String): Boolean = listOf(title, json.optString("title_id"), json.optString("original"), json.optString("native"))
        .any { it.isNotBlank() && it.contains(q.trim(), ignoreCase = true) }
}

object CatalogData {
    private val root by lazy { JSONObject(StubServer.data("catalog.json")) }
    val zone: TimeZone by lazy { TimeZone.getTimeZone(root.optString("zone", "UTC")) }
    val genres: Map<Int, String> by lazy { root.getJSONObject("genres").let { g -> g.keys().asSequence().associate { it.toInt() to g.getString(it) } } }
    val titles: List<Title> by lazy { root.getJSONArray("titles").objects().map { Title(it) } }

    fun nowSec(): Long = System.currentTimeMillis() / 1000

    /** Midnight of today + offset days in the catalog's zone, in ms. */
    fun dayStart(offset: Int): Long = Calendar.getInstance(zone).apply {
        add(Calendar.DAY_OF_YEAR, offset)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun isoDate(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }.format(ms)
    fun today(): String = isoDate(System.currentTimeMillis())
}

fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }
fun JSONArray?.ints(): List<Int> = (0 until (this?.length() ?: 0)).map { this!!.getInt(it) }
fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
