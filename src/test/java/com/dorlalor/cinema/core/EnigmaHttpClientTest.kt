/*
 * Runs a real JDK HttpServer on an ephemeral local port. The server records every request and
 * answers any path with the same 100,000-byte body, using status 404 for /missing and 200
 * otherwise. The test checks EnigmaHttpClient.smartRequest's status, headers, body cap and what it
 * sent.
 */
package com.dorlalor.cinema.core

import com.dorlalor.cinema.core.network.EnigmaHttpClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class EnigmaHttpClientTest {
    private val seen = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply {
        createContext("/") { ex ->
            seen += "${ex.requestMethod} ${ex.requestHeaders.getFirst("Host")} ${ex.requestURI} ${ex.requestBody.readBytes().decodeToString()}"
            // Byte i is i mod 251, so index 250 holds 250. A correct value there shows the cap
            // keeps the leading bytes in order.
            val body = ByteArray(100_000) { (it % 251).toByte() }
            ex.responseHeaders.add("X-Served", "yes")
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val port get() = server.address.port
    private val client = EnigmaHttpClient(Files.createTempDirectory("http").toFile())

    @After
    fun stop() = server.stop(0)

    @Test
    fun smartRequestReturnsStatusHeadersAndACappedBody() = runBlocking {
        val r = client.smartRequest("http://127.0.0.1:$port/a", method = "POST", body = "{\"q\":1}", maxBytes = 1000)
        assertEquals(200, r.status)
        // The server sends "X-Served", but the lookup uses lower case.
        assertEquals("yes", r.headers["x-served"])
        // Only maxBytes = 1000 of the 100,000 bytes sent are returned.
        assertEquals(1000, r.body.size)
        assertEquals(250.toByte(), r.body[250])
        // single() also proves exactly one request reached the server before this point.
        assertEquals("POST 127.0.0.1:$port /a {\"q\":1}", seen.single())
        assertEquals(404, client.smartRequest("http://127.0.0.1:$port/missing", maxBytes = 10).status)
    }
}
