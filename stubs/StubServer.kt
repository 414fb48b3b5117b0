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
    val base: String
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

    val hosts: Map<String, StubHost> = mapOf(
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
                    base = "http://127.0.0.1:${server.address.port}"
                )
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
