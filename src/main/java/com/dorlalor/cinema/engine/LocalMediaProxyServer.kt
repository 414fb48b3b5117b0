package com.dorlalor.cinema.engine

import com.dorlalor.cinema.EnigmaApp
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Minimal HTTP/1.1 loopback server for Enigma native torrent streaming and HTTP upstream proxy
 * (CORS header injection on media paths).
 */
class LocalMediaProxyServer(
    private val http: EnigmaHttpClient,
    private val torrentEngine: TorrentEngine
) {

    /**
     * Swallows uncaught failures from connection coroutines. Together with the SupervisorJob, one
     * failed socket does not cancel the accept loop or the other streams.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * This is a var because stop() cancels the scope and start() must then build a new one before
     * it can launch again.
     */
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + coroutineExceptionHandler)

    private var serverSocket: ServerSocket? = null
    @Volatile var port: Int = 0
        private set

    /**
     * Maps the 16-character id from a register call to its settings. Both handlers only look
     * entries up, pruneRegistryIfNeeded bounds its size, and clearCache empties it.
     */
    private val registry = ConcurrentHashMap<String, RegisteredProxyHeaders>()
    private val rawPlaylistCache = ConcurrentHashMap<String, Pair<Long, String>>()

    /** Client used for direct upstream streaming, with its own connect/read timeouts. */
    private val segmentClient: OkHttpClient by lazy {
        // Built from the shared client, so it keeps that client's other settings while overriding
        // both timeouts.
        http.okHttpClient.newBuilder()
            .connectTimeout(12000, TimeUnit.MILLISECONDS)
            .readTimeout(35000, TimeUnit.MILLISECONDS)
            // Redirects are followed, so every hop's URL and connected address is checked again.
            .addNetworkInterceptor { chain ->
                val addr = chain.connection()?.socket()?.inetAddress
                // Checks the address the socket actually connected to, which catches
                // public-looking host names that resolve to private, loopback or link-local
                // addresses; the URL check alone only sees the host text.
                val privateAddr = addr != null && (addr.isLoopbackAddress || addr.isSiteLocalAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress)
                if (!isAllowedProxyTargetUrl(chain.request().url.toString()) || (privateAddr && !allowLoopbackUpstreamForTest)) {
                    // The IOException makes execute() fail. In streamUpstreamMediaOrPlaylist that
                    // leads to one retry and then the buffered fallback in handleHttpProxyRequest.
                    throw IOException("Upstream target not allowed")
                }
                chain.proceed(chain.request())
            }
            .build()
    }

    /**
     * Synchronized so that concurrent register calls cannot bind two sockets.
     */
    @Synchronized
    fun start() {
        // Returns early while a bound, open socket exists, which makes repeated calls from the
        // register methods cheap.
        if (serverSocket != null && !serverSocket!!.isClosed && port > 0) return
        // After stop() has cancelled the scope, a new one is created so the accept loop can be
        // launched again.
        if (!scope.isActive) {
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + coroutineExceptionHandler)
        }
        // A bind failure is swallowed here, and serverSocket and port keep their previous values.
        runCatching {
            val ss = ServerSocket(0, 64, InetAddress.getByName(""))
            serverSocket = ss
            port = ss.localPort
            scope.launch {
                while (!ss.isClosed) {
                    // accept() throws once the socket is closed by stop(). getOrNull turns that
                    // into null, and the loop exits.
                    val client = runCatching { ss.accept() }.getOrNull() ?: break
                    // Each connection runs in its own child coroutine on the IO dispatcher, so a
                    // long torrent or media stream never holds up accept().
                    launch {
                        try {
                            handleSocket(client)
                        } catch (_: Throwable) {
                            // Exceptions reach this point, including read timeouts and parse
                            // errors. Closing here also covers a failure before handleSocket's use
                            // block takes ownership of the socket.
                            runCatching { client.close() }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only once the map holds more than 160 entries, and then drops the oldest by createdAtMs
     * down to 120. For example, 161 entries lose the 41 oldest. The call comes before the insert,
     * so the map can briefly hold 161.
     */
    private fun pruneRegistryIfNeeded() {
        if (registry.size > 160) {
            val sorted = registry.entries.sortedBy { it.value.createdAtMs }
            val drop = registry.size - 120
            sorted.take(drop).forEach { registry.remove(it.key) }
        }
    }

    fun registerHttpProxy(
        targetUrl: String,
        headers: Map<String, String>,
        forceHls: Boolean,
        origLang: String,
        tsPid: Int? = null,
        dropPids: Set<Int> = emptySet()
    ): String {
        start()
        // A random UUID with its dashes removed keeps 16 hex characters, so ids are unguessable
        // and collisions are unlikely.
        val hid = UUID.randomUUID().toString().replace("-", "").take(16)
        pruneRegistryIfNeeded()
        registry[hid] = RegisteredProxyHeaders(
            headers = headers,
            forceHls = forceHls,
            origLang = origLang,
            tsPid = tsPid,
            dropPids = dropPids
        )
        // The target is URL-encoded so it travels as a single query value; parseQuery decodes it
        // again when the request arrives.
        return "http://127.0.0.1:$port/proxy?hid=$hid&url=${enc(targetUrl)}" + ""
    }

    fun warmTorrentSession() {
        torrentEngine.warmSession()
    }

    fun registerTorrentProxy(
        magnet: String,
        infoHash: String,
        fileIdx: Int?,
        episodeNum: Int?,
        title: String
    ): String {
        start()
        val hid = UUID.randomUUID().toString().replace("-", "").take(16)
        pruneRegistryIfNeeded()
        registry[hid] = RegisteredProxyHeaders(
            isP2P = true,
            magnet = magnet,
            infoHash = infoHash,
            fileIdx = fileIdx,
            episodeNum = episodeNum,
            title = title
        )
        // Only the id goes into the URL; the magnet, hash and file selection stay in the registry.
        return "http://127.0.0.1:$port/torrent?hid=$hid"
    }

    /**
     * Outstanding URLs stop working after this call: proxy requests then get 403 and torrent
     * requests get 404.
     */
    fun clearCache() {
        rawPlaylistCache.clear()
        registry.clear()
    }

    /**
     * Closing the socket ends the accept loop. serverSocket is left closed rather than cleared, so
     * a later start() binds a fresh ephemeral port that may differ, and URLs issued earlier may no
     * longer reach it.
     */
    fun stop() {
        runCatching { serverSocket?.close() }
        scope.cancel()
    }

    private fun handleSocket(socket: Socket) {
        // A client that sends nothing for 75 seconds makes a read throw, which is caught in
        // start() and closes the socket.
        socket.soTimeout = 75_000
        // The server handles exactly one request per connection, and use closes the socket on
        // every path out.
        socket.use { sock ->
            val inp = BufferedInputStream(sock.getInputStream())
            val out = BufferedOutputStream(sock.getOutputStream())
            // Returns null when the client closes before sending a request line, and the
            // connection is then dropped without a reply.
            val firstLine = readLineAscii(inp) ?: return
            val parts = firstLine.split(*charArrayOf())
            // The request line must yield at least a method and a target; anything shorter is
            // dropped silently.
            if (parts.size < 2) return
            val method = parts[0].uppercase(Locale.ROOT)
            val target = parts[1]
            val reqHeaders = HashMap<String, String>()
            // Header lines are read until the blank line or EOF. Any request body is never read.
            while (true) {
                val line = readLineAscii(inp) ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) {
                    // Names are lowercased so lookups such as "range" ignore case. A repeated
                    // header keeps only its last value.
                    val hn = line.substring(0, colon).trim().lowercase(Locale.ROOT)
                    val hv = line.substring(colon + 1).trim()
                    reqHeaders[hn] = hv
                }
            }
            // Routing is by path prefix only; each handler parses the query itself. The torrent
            // path receives a closed-check so long reads can stop early.
            if (target.startsWith("/torrent")) {
                handleTorrentRequest(target, method, reqHeaders, out) { sock.isClosed }
            } else if (target.startsWith("/proxy")) {
                handleHttpProxyRequest(target, method, reqHeaders, out)
            } else {
                writeSimpleResponse(out, 404, "text/plain", ByteArray(0))
            }
        }
    }

    private fun handleTorrentRequest(
        target: String,
        method: String,
        reqHeaders: Map<String, String>,
        out: BufferedOutputStream,
        isClosed: () -> Boolean = { false }
    ) {
        val qHid = parseQuery(target)[""] ?: ""
        // Unknown or cleared ids get 404.
        val reg = registry[qHid] ?: run {
            writeSimpleResponse(out, 404, "text/plain", ByteArray(0))
            return
        }

        // Blocks this connection's IO thread until the engine resolves the file. A null result is
        // answered with 504.
        val resolved = runBlocking {
            torrentEngine.prepareStream(
                reg.magnet,
                reg.infoHash,
                reg.fileIdx,
                reg.episodeNum,
                reg.title
            )
        } ?: run {
            writeSimpleResponse(out, 504, "text/plain", ByteArray(0))
            return
        }

        val total = resolved.fileSize
        // The extension is compared case-insensitively; any extension not listed is served as
        // video/mp4.
        val ext = resolved.diskFile.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = when (ext) {
            "mkv" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "" -> ""
            else -> "video/mp4"
        }

        // With no usable Range header the whole file goes out with 200: start 0, end total - 1.
        var start = 0L
        var end = total - 1L
        var partial = false
        val rangeHeader = reqHeaders["range"]
        // Only "bytes=" ranges are honored. Other units are ignored and the full file is sent.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=", ignoreCase = true)) {
            // For example, "bytes=100-" with total 1000 yields (100, 999). A null result means
            // malformed or unsatisfiable input, answered with 416.
            val parsed = parseByteRange(rangeHeader, total)
            if (parsed == null) {
                out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$total\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
                out.flush()
                return
            }
            start = parsed.first
            end = parsed.second
            partial = true
        }

        // Also catches an empty file requested without a Range header, where total 0 gives end -1.
        if (total <= 0 || start >= total || start > end) {
            out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$total\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
            out.flush()
            return
        }
        // Offsets are inclusive, so 100..999 gives 900 bytes.
        val sliceLen = end - start + 1L

        /** The first chunk is fetched before any headers go out, so a stalled torrent can still answer 503. */
        val first: ByteArray? = if (method == "HEAD") {
            null
        } else {
            // Asks for at most 128 KiB and allows 42 seconds, longer than later chunks get,
            // because the torrent may still be fetching its first pieces.
            val initialWant = minOf(131072L, sliceLen).toInt()
            val bytes = runBlocking {
                torrentEngine.readRange(resolved, start, initialWant, 42000L, isClosed)
            }
            // Nothing has been written yet at this point, so the player can get a clean 503 with
            // Retry-After 1 instead of a broken 200.
            if (bytes == null || bytes.isEmpty()) {
                out.write("HTTP/1.1 503 Service Unavailable\r\nRetry-After: 1\r\nContent-Length: 0\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
                out.flush()
                return
            }
            bytes
        }

        val sb = StringBuilder()
        // 206 is used only when a Range header was parsed.
        if (partial) sb.append("HTTP/1.1 206 Partial Content\r\n")
        else sb.append("HTTP/1.1 200 OK\r\n")
        sb.append("Content-Type: $mime\r\n")
        sb.append("Accept-Ranges: bytes\r\n")
        // The length is announced for the whole slice before most bytes exist. If the loop below
        // stops early, the client sees a short body closed by the connection.
        sb.append("Content-Length: $sliceLen\r\n")
        if (partial) sb.append("Content-Range: bytes $start-$end/$total\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))

        // HEAD requests get the headers only, and the first chunk was never read for them.
        if (first == null) {
            out.flush()
            return
        }

        out.write(first)
        out.flush()

        // Streaming continues from just after the first chunk until the inclusive end or until the
        // client disconnects.
        var pos = start + first.size
        while (pos <= end && !isClosed()) {
            val remaining = end - pos + 1L
            // Later reads ask for up to 256 KiB with a 24-second timeout each.
            val wantBytes = minOf(262144L, remaining).toInt()
            val chunk = runBlocking {
                torrentEngine.readRange(
                    resolved, pos, wantBytes, 24000L, isClosed
                )
            }
            // A read that times out or returns nothing ends the response early.
            if (chunk == null || chunk.isEmpty()) break
            val written = runCatching {
                out.write(chunk)
                out.flush()
            }
            // A failed write means the client went away, so the loop stops quietly.
            if (written.isFailure) break
            pos += chunk.size
        }
    }

    private fun handleHttpProxyRequest(
        target: String,
        method: String,
        reqHeaders: Map<String, String>,
        out: BufferedOutputStream
    ) {
        val q = parseQuery(target)
        val hid = q[""] ?: ""
        val targetUrl = q["url"].orEmpty()
        val segMode = q[""] == "1"
        val reg = registry[hid]

        // An unknown id answers 403. A known id with a blank or disallowed URL answers 400.
        if (targetUrl.isBlank() || reg == null || !isAllowedProxyTargetUrl(targetUrl)) {
            writeSimpleResponse(out, if (reg == null) 403 else 400, "text/plain", ByteArray(0))
            return
        }

        // Starts from the registered headers, then lets the client's Range and If-Range override
        // them so seeking reaches the upstream.
        val fwd = LinkedHashMap<String, String>(reg.headers)
        reqHeaders["range"]?.let { fwd["Range"] = it }
        reqHeaders["if-range"]?.let { fwd["If-Range"] = it }

        val hasTsSegmentFilter = (reg.tsPid != null || reg.dropPids.isNotEmpty())
        // PID filtering needs the whole segment in memory, so that case skips the streaming path.
        val needsMergedTsSegmentPath = segMode && hasTsSegmentFilter
        /** PID-filtered segments need the whole body; everything else is first tried as a direct stream. */
        if (!needsMergedTsSegmentPath) {
            // Any exception before bytes reach the client becomes false, and the buffered fetch
            // below is tried instead.
            val streamed = runCatching {
                streamUpstreamMediaOrPlaylist(targetUrl, method, fwd, reg, hid, out, segMode)
            }.getOrDefault(false)
            if (streamed) return
        }

        // Caps the buffered body at 32 MiB for segments and 4 MiB for everything else.
        val maxBytes = if (segMode) 32 * 1024 * 1024 else 4 * 1024 * 1024
        val resp = runBlocking {
            runCatching {
                http.smartRequest(
                    url = targetUrl,
                    method = method,
                    headers = fwd,
                    timeoutMs = 15000L,
                    maxBytes = maxBytes,
                    maxTries = 2
                )
            }.getOrNull()
        }

        // The fallback client follows redirects too, so a hop to a blocked host is not served.
        if (resp == null || !isAllowedProxyTargetUrl(resp.url)) {
            EnigmaApp.logDiagnostic("Proxy", "Upstream fetch failed (502): ${targetUrl.take(100)}")
            writeSimpleResponse(out, 502, "text/plain", ByteArray(0))
            return
        }

        val status = resp.status
        val contentType = resp.headers["content-type"].orEmpty().lowercase(Locale.ROOT)
        val body = resp.body

        // Upstream errors pass through with their status and body; HEAD gets an empty body.
        if (status >= 400) {
            writeSimpleResponse(out, status, resp.headers["content-type"] ?: "text/plain", if (method == "HEAD") ByteArray(0) else body)
            return
        }

        // Only bodies up to 600,000 bytes outside segment mode are decoded for the playlist check.
        val smallPeekStr = if (!segMode && body.size <= 600_000) String(body, Charsets.UTF_8).trimStart(*charArrayOf()) else ""

        // Never true in segment mode, so segments are never treated as playlists.
        val isM3u8 = !segMode && run {
            val textStart = body.size in 10..600_000 && smallPeekStr.startsWith("")
            (reg.forceHls || targetUrl.contains("", ignoreCase = true) || contentType.contains("mpegurl") || textStart)
        }

        if (isM3u8 && smallPeekStr.startsWith("")) {
            val text = String(body, Charsets.UTF_8).trimStart(*charArrayOf())
            // Nested URIs are resolved against the final URL after redirects. Each one is mapped
            // back to this server under the same id, with a 1 or 0 flag from isSegRaw appended.
            val rewritten = MediaInspector.rewriteHlsPlaylist(
                text = text,
                baseUrl = resp.url,
                origLang = reg.origLang
            ) { absUrl, isSegRaw ->
                val segFlag = if (isSegRaw) "1" else "0"
                "http://127.0.0.1:$port/proxy?hid=$hid&url=${enc(absUrl)}" + "" + segFlag
            }
            // Always answers 200 with the playlist MIME type, whatever status the upstream
            // returned.
            writeSimpleResponse(out, 200, "application/vnd.apple.mpegurl; charset=utf-8", rewritten.toByteArray(Charsets.UTF_8))
            return
        }

        var payload = body
        var suppressContentRange = false
        // Only segment bodies longer than 376 bytes are inspected for a decoy prefix or PID
        // filtering.
        if (segMode && payload.size > 376) {
            val (strippedBytes, wasStripped) = MediaInspector.stripDecoyTsPrefix(payload)
            payload = strippedBytes
            // Once a prefix is removed, the upstream Content-Range no longer matches the bytes, so
            // it is left out.
            if (wasStripped) suppressContentRange = true
            if (hasTsSegmentFilter) {
                // A null tsPid is passed as -1, leaving only dropPids to act.
                payload = MediaInspector.filterMpegTsAudioPids(payload, reg.tsPid ?: -1, reg.dropPids)
            }
        }
        val ctOut = resp.headers["content-type"] ?: (if (segMode) "video/mp2t" else "application/octet-stream")

        val sb = StringBuilder()
        // The upstream status is kept, so a 206 stays 206.
        sb.append("HTTP/1.1 $status ${httpReason(status)}\r\n")
        sb.append("Content-Type: $ctOut\r\n")
        // The length comes from the payload after stripping and filtering, not from the upstream
        // header.
        sb.append("Content-Length: ${payload.size}\r\n")
        if (!suppressContentRange) resp.headers["content-range"]?.let { sb.append("Content-Range: $it\r\n") }
        resp.headers["accept-ranges"]?.let { sb.append("Accept-Ranges: $it\r\n") }
        sb.append("Access-Control-Allow-Origin: *\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
        if (method != "HEAD") out.write(payload)
        out.flush()
    }

    /**
     * Sends upstream bytes incrementally instead of buffering up to 32 MiB in heap per segment or whole playlists.
     * Returns true once a response has been written to the client (even if writing failed midway).
     */
    private fun streamUpstreamMediaOrPlaylist(
        upstreamUrl: String,
        method: String,
        fwd: Map<String, String>,
        reg: RegisteredProxyHeaders,
        hid: String,
        out: BufferedOutputStream,
        segMode: Boolean
    ): Boolean {
        val client = segmentClient
        val reqHeaders = LinkedHashMap<String, String>()
        /** Lowercased header name -> name used in reqHeaders, so a forwarded header replaces a default one. */
        val headerKeys = LinkedHashMap<String, String>()
        // A fixed desktop-browser User-Agent is the default. A forwarded User-Agent in any letter
        // case replaces it.
        reqHeaders["User-Agent"] =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        headerKeys["user-agent"] = "User-Agent"
        // Skips Host, Content-Length and Accept-Encoding as well as blank values. Leaving
        // Accept-Encoding out lets OkHttp negotiate gzip and decompress transparently.
        fwd.forEach { (k, v) ->
            val lower = k.trim().lowercase(Locale.ROOT)
            if (lower.isNotEmpty() && v.isNotBlank() && lower !in setOf("host", "content-length", "accept-encoding")) {
                // Drops an earlier entry whose name differs only in case. For example, a forwarded
                // "user-agent" removes the default "User-Agent".
                headerKeys.remove(lower)?.let { reqHeaders.remove(it) }
                headerKeys[lower] = k.trim()
                reqHeaders[k.trim()] = v
            }
        }

        // On an IOException the call is retried once with Connection: close. A second failure
        // propagates, and the caller falls back to the buffered fetch.
        val resp = try {
            client.newCall(buildUpstreamRequest(upstreamUrl, reqHeaders, method, false)).execute()
        } catch (_: IOException) {
            client.newCall(buildUpstreamRequest(upstreamUrl, reqHeaders, method, true)).execute()
        }

        // Set just before anything goes to the client. After that point a failure cannot be
        // answered with a second response, so it is swallowed.
        var streamWritten = false
        try {
            resp.use { rs ->
                val rawContentType = rs.header("content-type").orEmpty()
                val ctLower = rawContentType.lowercase(Locale.ROOT)
                val contentLengthRaw = rs.header("content-length")
                val declaredLen = contentLengthRaw?.toLongOrNull() ?: -1L
                var contentRangeHdr = rs.header("content-range")
                val acceptRanges = rs.header("accept-ranges")
                val finalUrl = rs.request.url.toString()

                // HEAD relays the upstream status, type, length, range and accept-ranges headers
                // with no body.
                if (method == "HEAD") {
                    val st = rs.code
                    val text = rs.message
                    val sb = StringBuilder()
                    // The reason phrase is copied from the upstream, which can be blank, for
                    // example over HTTP/2.
                    sb.append("HTTP/1.1 $st ${if (text.isBlank()) "" else text}\r\n")
                    val ct = if (rawContentType.isNotBlank()) rawContentType
                    else if (segMode) "video/mp2t" else "application/octet-stream"
                    sb.append("Content-Type: $ct\r\n")
                    if (declaredLen >= 0L) sb.append("Content-Length: $declaredLen\r\n")
                    contentRangeHdr?.let { sb.append("Content-Range: $it\r\n") }
                    acceptRanges?.let { sb.append("Accept-Ranges: $it\r\n") }
                    sb.append("Access-Control-Allow-Origin: *\r\n")
                    sb.append("Connection: close\r\n\r\n")
                    streamWritten = true
                    out.write(sb.toString().toByteArray(Charsets.US_ASCII))
                    out.flush()
                    return true
                }

                val rb = rs.body
                val upstream = rb?.byteStream()
                // A missing body is answered with the upstream status and an empty body.
                if (upstream == null) {
                    streamWritten = true
                    writeSimpleResponse(
                        out,
                        rs.code,
                        rawContentType.ifBlank { "text/plain" },
                        ByteArray(0)
                    )
                    return true
                }

                if (segMode) {
                    // Reads until up to 2 KiB have arrived, since a single read can return fewer
                    // bytes, so the decoy-prefix search sees a full head.
                    val head = ByteArray(2048)
                    var filledHead = 0
                    while (filledHead < head.size) {
                        val n = upstream.read(head, filledHead, head.size - filledHead)
                        if (n <= 0) break
                        filledHead += n
                    }
                    val decoyOff = if (filledHead > 0) MediaInspector.findDecoyTsOffset(head, filledHead) else 0
                    // The announced length drops the skipped prefix; for example, a declared 10000
                    // with offset 400 gives 9600. An unknown length, or one shorter than the
                    // offset, yields -1, and Content-Length is then omitted.
                    val fullLen = if (declaredLen >= decoyOff) declaredLen - decoyOff else -1L
                    if (decoyOff != 0) contentRangeHdr = null
                    // image/ types and missing types are relabeled video/mp2t; any other upstream
                    // type is kept.
                    val ct = when {
                        ctLower.isNotBlank() && !ctLower.startsWith("image/") -> rawContentType
                        else -> "video/mp2t"
                    }
                    streamWritten = true
                    writeStreamResponse(
                        out,
                        rs.code,
                        rs.message,
                        ct,
                        fullLen,
                        contentRangeHdr,
                        acceptRanges,
                        head,
                        decoyOff,
                        (filledHead - decoyOff).coerceAtLeast(0),
                        upstream
                    )
                    return true
                }

                // Error bodies outside segment mode are buffered, up to 256 KiB, and relayed with
                // the upstream status.
                if (rs.code >= 400) {
                    val errorBody = readBoundedBytes(upstream, 262144)
                    streamWritten = true
                    writeSimpleResponse(out, rs.code, rawContentType.ifBlank { "text/plain" }, errorBody)
                    return true
                }

                /** HLS detection for streaming playlist responses without a second upstream request. */
                val likelyPlaylist =
                    reg.forceHls ||
                        upstreamUrl.contains("", ignoreCase = true) ||
                        finalUrl.contains("", ignoreCase = true) ||
                        ctLower.contains("mpegurl")

                // A single read of up to 32 KiB. It may return fewer bytes, and only the first 64
                // are decoded for the playlist check.
                val peek = ByteArray(32768)
                val pn = upstream.read(peek)
                val peekStr = if (pn > 0) String(peek, 0, min(pn, 64), Charsets.UTF_8).trimStart() else ""
                val looksPlaylist = peekStr.startsWith("")

                // An unknown length (-1) also passes the 600,000-byte test, so an unhinted stream
                // of unknown size is rewritten whenever its start looks like a playlist.
                val shouldRewriteStreamingPlaylist =
                    pn > 0 && (likelyPlaylist || declaredLen <= 600_000L) && looksPlaylist

                if (shouldRewriteStreamingPlaylist) {
                    val peekSlice = peek.copyOf(pn)
                    val REST_CAP = 4 * 1024 * 1024
                    // Reads the rest of the playlist so the total stays within 4 MiB; anything
                    // past the cap is dropped before rewriting.
                    val restPart = readBoundedBytes(upstream, REST_CAP - pn)
                    val combinedBytes = peekSlice + restPart
                    val playlistStr = String(combinedBytes, Charsets.UTF_8)
                    val rewritten = MediaInspector.rewriteHlsPlaylist(
                        text = playlistStr,
                        baseUrl = finalUrl,
                        origLang = reg.origLang
                    ) { abs, isSegRaw ->
                        val segFlag = if (isSegRaw) "1" else "0"
                        "http://127.0.0.1:$port/proxy?hid=$hid&url=${enc(abs)}" + "" + segFlag
                    }
                    streamWritten = true
                    writeSimpleResponse(out, 200, "application/vnd.apple.mpegurl; charset=utf-8", rewritten.toByteArray(Charsets.UTF_8))
                    return true
                }

                // Everything else is passed through as it arrives, with the peeked bytes sent
                // first. max(0, pn) covers a read that hit EOF and returned -1.
                val ct = rawContentType.ifBlank { "application/octet-stream" }
                streamWritten = true
                writeStreamResponse(
                    out,
                    rs.code,
                    rs.message,
                    ct,
                    declaredLen,
                    contentRangeHdr,
                    acceptRanges,
                    peek,
                    0,
                    max(0, pn),
                    upstream
                )
                return true
            }
        } catch (e: Throwable) {
            // Rethrown only if nothing was written, which lets the caller fall back to the
            // buffered fetch.
            if (!streamWritten) throw e
        }
        return true
    }

    private fun buildUpstreamRequest(
        url: String,
        reqHeaders: Map<String, String>,
        method: String,
        forceClose: Boolean
    ): Request {
        val builder = Request.Builder().url(url)
        // Headers that OkHttp rejects, such as names or values with illegal characters, are
        // skipped rather than failing the request.
        reqHeaders.forEach { (k, v) -> runCatching { builder.header(k, v) } }
        if (forceClose) {
            // Used on the retry so that OkHttp opens a fresh connection and does not reuse one.
            builder.header("Connection", "close")
        }
        if (method == "HEAD") builder.head() else builder.get()
        return builder.build()
    }

    /**
     * Reads until EOF or maxBytes. For example, a 262144 cap takes sixteen 16 KiB reads at most. A
     * cap of 0 or less returns an empty array.
     */
    private fun readBoundedBytes(inp: InputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (total < maxBytes) {
            val n = inp.read(buf, 0, min(buf.size, maxBytes - total))
            if (n <= 0) break
            out.write(buf, 0, n)
            total += n
        }
        return out.toByteArray()
    }

    /**
     * Writes the headers, then the prefix slice, then copies the remaining stream until EOF. Write
     * or read failures propagate to the caller.
     */
    private fun writeStreamResponse(
        out: BufferedOutputStream,
        status: Int,
        message: String,
        contentType: String,
        contentLength: Long,
        contentRange: String?,
        acceptRanges: String?,
        prefix: ByteArray,
        prefixOffset: Int,
        prefixLen: Int,
        remaining: InputStream?
    ) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 $status ${if (message.isBlank()) "" else message}\r\n")
        sb.append("Content-Type: $contentType\r\n")
        // A negative length omits Content-Length, so the body ends when the connection closes.
        if (contentLength >= 0L) sb.append("Content-Length: $contentLength\r\n")
        contentRange?.let { sb.append("Content-Range: $it\r\n") }
        acceptRanges?.let { sb.append("Accept-Ranges: $it\r\n") }
        sb.append("Access-Control-Allow-Origin: *\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
        if (prefixLen > 0) out.write(prefix, prefixOffset, prefixLen)
        if (remaining != null) {
            val buf = ByteArray(32 * 1024)
            while (true) {
                val n = remaining.read(buf)
                if (n <= 0) break
                out.write(buf, 0, n)
            }
        }
        out.flush()
    }

    /**
     * Always sends Content-Length from the body and the open CORS header, then flushes.
     */
    private fun writeSimpleResponse(out: BufferedOutputStream, code: Int, contentType: String, body: ByteArray) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 $code ${httpReason(code)}\r\n")
        sb.append("Content-Type: $contentType\r\n")
        sb.append("Content-Length: ${body.size}\r\n")
        sb.append("Access-Control-Allow-Origin: *\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
        if (body.isNotEmpty()) out.write(body)
        out.flush()
    }

    private fun httpReason(code: Int): String = when (code) {
        200 -> ""
        206 -> "Partial Content"
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        416 -> "Range Not Satisfiable"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        504 -> "Gateway Timeout"
        else -> "Status"
    }

    /**
     * Treats each byte as one character. A CR is dropped wherever it appears, and an LF ends the
     * line. EOF returns any partial line, or null if none was read.
     */
    private fun readLineAscii(inp: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = inp.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
        }
    }

    /**
     * Pairs with no '=' or an empty key are skipped, and a repeated key keeps its last value.
     * Decoding turns '+' into a space and throws on a malformed percent escape, which closes the
     * connection.
     */
    private fun parseQuery(target: String): Map<String, String> {
        val q = target.indexOf('?')
        if (q < 0) return emptyMap()
        val qs = target.substring(q + 1)
        val out = HashMap<String, String>()
        for (pair in qs.split(*charArrayOf())) {
            val eq = pair.indexOf('=')
            if (eq <= 0) {
                continue
            }
            val k = URLDecoder.decode(pair.substring(0, eq), "UTF-8")
            val v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            out[k] = v
        }
        return out
    }

    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    /**
     * Parses a **single-range** ``bytes=`` header suffix into inclusive ``[start, end]`` offsets.
     *
     * Supports ``start-end``, ``start-``, and suffix rules ``-NNN`` (last N bytes).   Returns ``null`` when the
     * header is malformed or the range cannot be satisfied (`416` case is handled by callers).
     */
    internal fun parseByteRange(rangeHeader: String, totalSize: Long): Pair<Long, Long>? {
        if (totalSize <= 0L || !rangeHeader.startsWith("bytes=", ignoreCase = true)) return null
        val body = rangeHeader.substring(6)
        // Only the first range of a multi-range header is honored.
        val first = body.substringBefore(',').trim()
        val dash = first.indexOf('-')
        if (dash < 0) return null
        val a = first.substring(0, dash).trim()
        val b = first.substring(dash + 1).trim()
        if (a.isEmpty()) {
            // Suffix example: total 1000 with "-200" gives 800..999. A suffix larger than the file
            // clamps the start to 0.
            val suffix = b.toLongOrNull() ?: return null
            if (suffix <= 0L) return null
            val start = (totalSize - suffix).coerceAtLeast(0L)
            return start to (totalSize - 1L)
        }
        val start = a.toLongOrNull() ?: return null
        val end = when {
            b.isEmpty() -> totalSize - 1L
            else -> min(b.toLongOrNull() ?: return null, totalSize - 1L)
        }
        if (start < 0L || start >= totalSize || start > end) return null
        return start to end
    }

    /**
     * Blocks SSRF (loopback, link-local, private RFC1918, localhost names) while allowing
     * public HTTP(S) URLs.
     */
    internal fun isAllowedProxyTargetUrl(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "http" && scheme != "https") return false
        // Brackets are removed from IPv6 literals so the prefix checks below see the bare address.
        val host = uri.host?.lowercase(Locale.ROOT)?.trim()?.removeSurrounding("[", "]") ?: return false
        if (host.isBlank()) return false
        if (host == "0.0.0.0" || host == "::") return false
        if (host.endsWith(".local") || host.endsWith(".internal") || host.endsWith(".localhost")) return false
        // Loopback names and addresses pass only while the test flag is set.
        if (host == "localhost" || host == "::1" || host.startsWith("127.") ||
            host.startsWith("") || host.startsWith("")
        ) return allowLoopbackUpstreamForTest

        val stripped = host.removePrefix("")
        val ipv4Regex = Regex("")
        // For dotted IPv4 hosts, the first two octets are checked against 0/8, 10/8, 127/8,
        // 169.254/16, 172.16–31, 192.168/16 and 100.64–127.
        if (ipv4Regex.matches(stripped)) {
            val p = stripped.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (p.size == 4) {
                val a = p[0]
                val b = p[1]
                if (a == 0 || a == 10 || a == 127) return false
                if (a == 169 && b == 254) return false
                if (a == 172 && b in 16..31) return false
                if (a == 192 && b == 168) return false
                if (a == 100 && b in 64..127) return false
            }
        }

        // Only hosts containing ':' (IPv6 literals) are checked here, and the listed prefixes,
        // including ff, are rejected.
        if (host.contains(':')) {
            if (host.startsWith("::") || host.startsWith("") || host.startsWith("") ||
                host.startsWith("") || host.startsWith("") || host.startsWith("") ||
                host.startsWith("") || host.startsWith("ff")
            ) return false
        }
        return true
    }

    /**
     * When true, loopback and private upstreams pass both this URL check and the connected-address
     * check in segmentClient.
     */
    @Volatile
    internal var allowLoopbackUpstreamForTest: Boolean = false
}
