/*
 * Stand-in for every outside host the app talks to (catalog, stream, subtitle, plugin and torrent
 * hosts), which can't be reached here. One HTTP server on this machine: the app's setting
 * enigma.stubHost points its HTTP client here, and the original host arrives in the Host header,
 * which picks the host's stand-in from `hosts`. Each stand-in works on its own data under
 * stubs/data. Run: StubServer PORT (see README).
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubRequest(
    val host: String,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    /** scheme://host:port of this server, for URLs the stand-ins hand out */
    val base: String,
    /** the query as sent, for values that are raw bytes */
    val rawQuery: String = ""
) {
    val text: String get() = String(body, Charsets.UTF_8)
}

class StubResponse(
    val body: ByteArray,
    val contentType: String = "application/json",
    val status: Int = 200,
    val headers: Map<String, String> = emptyMap()
) {
    constructor(text: String, contentType: String = "application/json", status: Int = 200) :
        this(text.toByteArray(), contentType, status)
}

/** One outside host; null answers 404. */
fun interface StubHost {
    fun handle(request: StubRequest): StubResponse?
}

object StubServer {
    /** stubs/data, found from the working directory (the project root) */
    val dataDir: File = File(System.getProperty("enigma.stubData") ?: "stubs/data")

    fun data(name: String): String = File(dataDir, name).readText()

    /** Host and path of every request, in order, for a test that checks a host was asked. */
    val requests = java.util.concurrent.ConcurrentLinkedQueue<String>()

    val hosts: Map<String, StubHost> = mapOf(
        "api.themoviedb.org" to TmdbStub,
        "graphql.anilist.co" to AniListStub,
        "arm.haglund.dev" to ArmStub,
        "image.tmdb.org" to ImageStub,
        "s4.anilist.co" to ImageStub,
        "app-updates.example" to AppUpdatesStub,
        "rest.opensubtitles.org" to OpenSubtitlesRestStub,
        "dl.opensubtitles.org" to OpenSubtitlesDownloadStub,
        "opensubtitles-v3.strem.io" to StremioSubtitlesStub,
        "subs5.strem.io" to StremioSubtitleFilesStub,
        "yifysubtitles.ch" to YifySubtitlesStub,
        "subf2m.co" to Subf2mStub,
        "translate.googleapis.com" to GoogleTranslateStub,
        "itorrents.org" to TorrentStub,
        "btcache.me" to TorrentStub,
        "tracker.pmman.tech" to TorrentStub,
        "tracker.zhuqiy.com" to TorrentStub,
        "ht.therarbg.to" to TorrentStub,
        "tracker.nekomi.cn" to TorrentStub,
        "004430.xyz" to TorrentStub,
        "tr.nyacat.pw" to TorrentStub,
        "tracker.7471.top" to TorrentStub,
        "open.ftorrent.com" to TorrentStub,
        "127.0.0.1" to TorrentStub, // this server's own address, as a magnet's tr= tracker
        "megaplay.buzz" to MegaplayStub,
        "enc-dec.app" to EncDecStub,
        "kisskh.ovh" to KissKhStub,
        "otakudesu.blog" to OtakudesuStub,
        "desustream.info" to OtakudesuStub,
        "pixeldrain.com" to PixeldrainStub,
        "torrentio.strem.fun" to TorrentioStub,
        StreamsData.MEDIA_HOST to StreamMediaStub,
        StreamsData.GOOGLEVIDEO_HOST to StreamMediaStub,
        "raw.githubusercontent.com" to NuvioPluginRepoStub,
        "nuvio-site.example" to NuvioSiteStub,
    )

    fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /** Starts on 127.0.0.1 and the given port (0: any free one). */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        server.createContext("/") { exchange ->
            try {
                val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
                val request = StubRequest(
                    host = host,
                    method = exchange.requestMethod,
                    path = exchange.requestURI.rawPath,
                    query = parseQuery(exchange.requestURI.rawQuery),
                    headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                    body = exchange.requestBody.readBytes(),
                    base = "http://127.0.0.1:${server.address.port}",
                    rawQuery = exchange.requestURI.rawQuery.orEmpty()
                )
                requests += host + request.path
                val response = hosts[host]?.handle(request) ?: StubResponse("not found: $host${request.path}", "text/plain", 404)
                exchange.responseHeaders.add("Content-Type", response.contentType)
                response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                val head = exchange.requestMethod == "HEAD"
                exchange.sendResponseHeaders(response.status, if (head) -1 else response.body.size.toLong().takeIf { it > 0 } ?: -1)
                if (!head && response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
            } catch (e: Exception) {
                runCatching { exchange.sendResponseHeaders(500, -1) }
            } finally {
                exchange.close()
            }
        }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(8)
        server.start()
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8089)
        println("stand-ins listening on 127.0.0.1:${server.address.port}")
    }
}
