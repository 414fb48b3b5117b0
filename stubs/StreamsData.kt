/*
 * The titles behind the stream-host stand-ins (stubs/data/streams.json): anime on megaplay.buzz and
 * otakudesu.blog, dramas on kisskh.ovh, torrents on torrentio.strem.fun. Media URLs they hand out
 * point at StreamMediaStub's host.
 */
package stubs

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object StreamsData {
    const val MEDIA_HOST = "hls.stand-in.test"
    const val GOOGLEVIDEO_HOST = "rr1---sn-standin.googlevideo.com"

    val json: JSONObject by lazy { JSONObject(StubServer.data("streams.json")) }
    val anime: List<JSONObject> by lazy { objects(json.getJSONArray("anime")) }
    val dramas: List<JSONObject> by lazy { objects(json.getJSONArray("dramas")) }

    fun objects(a: JSONArray?): List<JSONObject> = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    fun ints(a: JSONArray?): List<Int> = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }

    fun tokens(s: String): Set<String> = s.lowercase().split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotEmpty() }.toSet()

    fun hex(s: String, len: Int): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(len)

    /** The pixeldrain file id of one anime episode in one quality. */
    fun pixeldrainId(slug: String, ep: Int, quality: Int): String = hex("pd:$slug:$ep:$quality", 8)

    fun hasEpisode(a: JSONObject, ep: Int): Boolean = ep in 1..a.getInt("episodes")
}
