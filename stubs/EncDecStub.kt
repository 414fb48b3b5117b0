/*
 * Stand-in for enc-dec.app, the service the extractors ask to open and sign stream-host requests:
 * POST /api/dec-megaplay {"text", "agent"} opens what the megaplay.buzz stand-in sealed into the
 * "enc" field of getSources, and GET /api/enc-kisskh?text=EPISODE_ID&type=vid|sub gives the kkey
 * the kisskh.ovh stand-in checks on its video and subtitle requests.
 */
package stubs

import java.util.Base64
import org.json.JSONObject

object EncDecStub : StubHost {
    private val secret = StreamsData.hex("enc-dec stand-in", 64).toByteArray()

    private fun xor(b: ByteArray) = ByteArray(b.size) { (b[it].toInt() xor secret[it % secret.size].toInt()).toByte() }

    fun seal(text: String): String = Base64.getEncoder().encodeToString(xor(text.toByteArray()))

    fun open(sealed: String): String = String(xor(Base64.getDecoder().decode(sealed)))

    fun kisskhKey(epId: String, type: String): String = StreamsData.hex("kisskh:$type:$epId", 32)

    override fun handle(request: StubRequest): StubResponse? = when (request.path) {
        "/api/dec-megaplay" -> {
            val body = runCatching { JSONObject(request.text) }.getOrNull()
            val opened = body?.optString("text")?.let { runCatching { JSONObject(open(it)) }.getOrNull() }
            if (opened == null || body.optString("agent").isBlank()) StubResponse("""{"status":400,"error":"text and agent required"}""", status = 400)
            else StubResponse(JSONObject().put("status", 200).put("result", opened).toString())
        }
        "/api/enc-kisskh" -> {
            val text = request.query["text"].orEmpty()
            val type = request.query["type"].orEmpty()
            if (text.isBlank() || type !in setOf("vid", "sub")) StubResponse("""{"status":400,"error":"text and type required"}""", status = 400)
            else StubResponse(JSONObject().put("status", 200).put("result", kisskhKey(text, type)).toString())
        }
        else -> null
    }
}
