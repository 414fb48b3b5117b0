/*
 * Runs one plugin's JavaScript in a fresh QuickJS runtime and turns what it returns into stream
 * candidates and subtitle tracks. The runtime gets native bindings for delay and fetch, plus a
 * `__bridge` object of string-in, string-out helpers for logging, timers, Base64, UTF-8 bytes,
 * hashing, HMAC, AES decryption, random bytes and jsoup queries. The order is fixed: bindings,
 * then bootstrap, then CryptoJS, then the plugin module, then a kickoff script. The kickoff calls
 * `getStreams` and hands its JSON back through `__bridge.deliverResult`. That payload is parsed
 * and passed to `runner.postProcessPluginStreams`, and `cleanup` cancels timers and closes the
 * runtime on every exit path.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.define
import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.nodes.Element

/**
 * The QuickJS runner for a single Nuvio plugin: sets up the runtime (binding the
 * bridge globals - fetch, crypto, jsoup) and executes the plugin against the media.
 */
internal suspend fun CoroutineScope.runPluginInQuickJs(
    qjsDispatcher: ExecutorCoroutineDispatcher,
    runner: NuvioQuickJsRunner,
    code: String,
    mediaType: String,
    season: Int?,
    episode: Int?,
    tmdbId: String,
    repoKey: String,
    plugin: String,
    purstreamTitles: MutableList<String>,
    tmdbExpectedTitles: MutableList<String>,
    origLang: String,
    expectedTitle: String,
    vidrockMasterMap: ConcurrentHashMap<String, String>,
    isAnime: Boolean,
    expectedYear: String,
    purstreamSheets: MutableList<JSONObject>,
    wpPages: MutableList<Pair<String, String>>
): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
    // Set only by `cleanup`, and passed to the delay and fetch bindings as `isClosed` so they can
    // tell that the runtime is being torn down.
    val finished = java.util.concurrent.atomic.AtomicBoolean(false)
    // Pending timer jobs keyed by integer id; the delay binding fills it, and `cancelTimer`,
    // `deliverResult` and `cleanup` remove entries.
    val activeTimerJobs = ConcurrentHashMap<Int, Job>()
    // Written by `deliverResult` and read once after the kickoff evaluation; it stays null if the
    // script never delivered.
    val capturedPayload = java.util.concurrent.atomic.AtomicReference<String?>(null)
    // Kept nullable and outside the try so `cleanup` can still close the runtime when a later
    // setup step throws.
    var qjs: QuickJs? = null

    // The flag is set first so bindings stop treating the runtime as live before their jobs are
    // cancelled. Close runs under NonCancellable so it still happens when the caller is being
    // cancelled, and any exception from close is swallowed.
    suspend fun cleanup() {
        finished.set(true)
        // Iterates over a snapshot of the jobs so the map can be cleared right after.
        activeTimerJobs.values.toList().forEach { it.cancel() }
        activeTimerJobs.clear()
        withContext(NonCancellable) {
            runCatching { qjs?.close() }
        }
    }

    val result: Pair<List<StreamCandidate>, List<SubtitleTrack>> = try {
        qjs = QuickJs.create(qjsDispatcher)
        // Caps the JS stack at 2 MiB (2 × 1024 × 1024 bytes).
        qjs.maxStackSize = 2L * 1024L * 1024L
        // Limits JS evaluation to 15,000 ms.
        qjs.evaluationTimeoutMillis = 15_000L

        // Async natives used by the bootstrap: timer delay and fetch.
        qjs.defineBinding("__nativeDelay", NativeDelayBinding(quickJs = qjs, isClosed = finished, timerJobs = activeTimerJobs))
        // The fetch binding receives the same mutable lists and map that post-processing reads at
        // the end, so anything it records during fetches reaches `postProcessPluginStreams`.
        qjs.defineBinding("__nativeFetch", NativeFetchBinding(quickJs = qjs, isClosed = finished, pluginKey = plugin, scope = this, runner = runner, vidrockMasterMap = vidrockMasterMap, tmdbExpectedTitles = tmdbExpectedTitles, purstreamTitles = purstreamTitles, purstreamSheets = purstreamSheets, wpPages = wpPages))

        // Each bridge function returns a string, and most turn failures into an empty or neutral
        // string rather than throwing into JS.
        qjs.define("__bridge") {
            // The first argument picks the log priority; any value other than "error" or "warn"
            // logs at debug, and the message is cut to 500 characters.
            function("log") { args ->
                val level = args.getOrNull(0)?.toString().orEmpty()
                val message = (args.getOrNull(1)?.toString().orEmpty()).take(500)
                when (level) {
                    "error" -> android.util.Log.e("EnigmaNuvioJS", "[$plugin] $message")
                    "warn" -> android.util.Log.w("EnigmaNuvioJS", "[$plugin] $message")
                    else -> android.util.Log.d("EnigmaNuvioJS", "[$plugin] $message")
                }
                ""
            }

            // A missing or non-numeric id becomes -1 and is ignored; an unknown id removes
            // nothing.
            function("cancelTimer") { args ->
                val id = args.getOrNull(0)?.toString()?.toIntOrNull() ?: -1
                if (id >= 0) activeTimerJobs.remove(id)?.cancel()
                ""
            }

            // A later call overwrites an earlier payload. Pending timers are cancelled, so no
            // timer callbacks fire after a result has been delivered.
            function("deliverResult") { args ->
                capturedPayload.set(args.getOrNull(0)?.toString())
                activeTimerJobs.values.toList().forEach { it.cancel() }
                activeTimerJobs.clear()
                ""
            }

            // Native Base64, byte and crypto helpers; each returns "" on failure.
            function("b64Encode") { args ->
                try {
                    val s = args.getOrNull(0)?.toString().orEmpty()
                    // Latin-1 maps each character from 0 to 255 to one byte; characters above 255
                    // become the charset's replacement byte.
                    android.util.Base64.encodeToString(s.toByteArray(Charsets.ISO_8859_1), android.util.Base64.NO_WRAP)
                } catch (_: Throwable) { "" }
            }
            // Mirror of `b64Encode`: Base64 -> Latin-1 string.
            function("b64Decode") { args ->
                try {
                    // Input that normalizes to empty gives "" without calling the decoder.
                    val clean = NuvioQuickJsRunner.normalizeBase64(args.getOrNull(0)?.toString().orEmpty())
                    if (clean.isEmpty()) "" else String(android.util.Base64.decode(clean, android.util.Base64.DEFAULT), Charsets.ISO_8859_1)
                } catch (_: Throwable) { "" }
            }
            //   utf8Decode(str): "b0,b1,..." decimal byte values -> UTF-8 string.
            //   utf8Encode(str): UTF-8 string -> "b0,b1,..." decimal byte values.
            function("utf8Decode") { args ->
                try {
                    val s = args.getOrNull(0)?.toString().orEmpty()
                    // Entries that are not numbers become byte 0. toByte wraps values above 127,
                    // so "200" gives the same byte as -56; for example "72,105" decodes to "Hi".
                    if (s.isBlank()) "" else String(s.split(',').map { it.toIntOrNull()?.toByte() ?: 0.toByte() }.toByteArray(), Charsets.UTF_8)
                } catch (_: Throwable) { "" }
            }
            function("utf8Encode") { args ->
                try {
                    val bytes = (args.getOrNull(0)?.toString().orEmpty()).toByteArray(Charsets.UTF_8)
                    // Masking with 0xFF prints bytes as unsigned, so "é" becomes "195,169" instead
                    // of "-61,-87".
                    bytes.joinToString(",") { (it.toInt() and 0xFF).toString() }
                } catch (_: Throwable) { "" }
            }
            // hash(algo, dataB64, encoding): digest of the Base64 data, returned in the
            // requested encoding ("hex" when not given).
            function("hash") { args ->
                try {
                    // Uppercases the name and drops underscores, so "sha_256" becomes "SHA256" and
                    // maps to "SHA-256". Other names such as "MD5" go to MessageDigest unchanged,
                    // and an unknown algorithm throws, which yields "".
                    val algo = (args.getOrNull(0)?.toString().orEmpty()).uppercase().replace("_", "")
                    val jvmAlgo = when (algo) {
                        "SHA256", "SHA-256" -> "SHA-256"
                        "SHA384", "SHA-384" -> "SHA-384"
                        "SHA512", "SHA-512" -> "SHA-512"
                        "SHA1", "SHA-1" -> "SHA-1"
                        else -> algo
                    }
                    val dataB64 = NuvioQuickJsRunner.normalizeBase64(args.getOrNull(1)?.toString().orEmpty())
                    val encoding = args.getOrNull(2)?.toString().orEmpty().lowercase().ifBlank { "hex" }
                    // Empty data is hashed as zero bytes, not treated as an error.
                    val data = if (dataB64.isEmpty()) ByteArray(0) else android.util.Base64.decode(dataB64, android.util.Base64.DEFAULT)
                    val digest = java.security.MessageDigest.getInstance(jvmAlgo).digest(data)
                    when (encoding) {
                        "base64" -> android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP)
                        "" -> android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE).trimEnd(*charArrayOf())
                        else -> digest.joinToString("") { "".format(it) }
                    }
                } catch (_: Throwable) { "" }
            }
            function("hmac") { args ->
                try {
                    // Builds the JCA MAC name, for example "sha-256" becomes "HmacSHA256"; an
                    // unsupported name makes getInstance throw and the call returns "".
                    val hmacAlgo = "Hmac" + (args.getOrNull(0)?.toString().orEmpty()).uppercase().replace("-", "").replace("_", "")
                    val keyB64 = NuvioQuickJsRunner.normalizeBase64(args.getOrNull(1)?.toString().orEmpty())
                    val dataB64 = NuvioQuickJsRunner.normalizeBase64(args.getOrNull(2)?.toString().orEmpty())
                    val encoding = args.getOrNull(3)?.toString().orEmpty().lowercase().ifBlank { "hex" }
                    val keyBytes = if (keyB64.isEmpty()) ByteArray(1) else android.util.Base64.decode(keyB64, android.util.Base64.DEFAULT)
                    val data = if (dataB64.isEmpty()) ByteArray(0) else android.util.Base64.decode(dataB64, android.util.Base64.DEFAULT)
                    val mac = javax.crypto.Mac.getInstance(hmacAlgo)
                    mac.init(javax.crypto.spec.SecretKeySpec(keyBytes, hmacAlgo))
                    val out = mac.doFinal(data)
                    when (encoding) {
                        "base64" -> android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP)
                        "" -> android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE).trimEnd(*charArrayOf())
                        else -> out.joinToString("") { "".format(it) }
                    }
                } catch (_: Throwable) { "" }
            }
            // aesDecrypt(mode, data, encIn, keyB64, keyIsRaw, ivB64, ivIsRaw). The mode string
            // picks key length (128/192/else 256) and cipher mode (ctr/ecb/else cbc). A key or
            // IV whose text is twice the expected length and matches the pattern goes through
            // `hexToBytes`, unless its flag is "1". Plaintext is UTF-8-decoded.
            function("aesDecrypt") { args ->
                try {
                    val mode = (args.getOrNull(0)?.toString().orEmpty()).lowercase()
                    val data = args.getOrNull(1)?.toString().orEmpty()
                    // Ciphertext is treated as Base64 unless the encoding is "hex".
                    val encIn = args.getOrNull(2)?.toString().orEmpty().lowercase().ifBlank { "base64" }
                    val keyRaw = NuvioQuickJsRunner.normalizeBase64(args.getOrNull(3)?.toString().orEmpty())
                    val keyIsRaw = args.getOrNull(4)?.toString() == "1"
                    val ivRaw = NuvioQuickJsRunner.normalizeBase64(args.getOrNull(5)?.toString().orEmpty())
                    val ivIsRaw = args.getOrNull(6)?.toString() == "1"
                    var keyBytes = if (keyRaw.isEmpty()) ByteArray(0) else android.util.Base64.decode(keyRaw, android.util.Base64.DEFAULT)
                    var ivBytes = if (ivRaw.isEmpty()) ByteArray(0) else android.util.Base64.decode(ivRaw, android.util.Base64.DEFAULT)
                    val keyLength = when {
                        // For example "aes-128-cbc" expects a 16-byte key; a mode naming no size
                        // expects 32.
                        mode.contains("128") -> 16
                        mode.contains("192") -> 24
                        else -> 32
                    }
                    val keyText = String(keyBytes, Charsets.UTF_8)
                    val pattern = Regex("")
                    if (!keyIsRaw && keyBytes.size != keyLength && keyText.length == keyLength * 2 && pattern.matches(keyText)) {
                        keyBytes = runner.hexToBytes(keyText)
                    }
                    val ivText = String(ivBytes, Charsets.UTF_8)
                    if (!ivIsRaw && ivBytes.size != 16 && ivText.length == 32 && pattern.matches(ivText)) {
                        ivBytes = runner.hexToBytes(ivText)
                    }
                    // Hex ciphertext goes through the runner's converter; any other encoding is
                    // normalized and Base64-decoded.
                    val bytes = if (encIn == "hex") runner.hexToBytes(data) else android.util.Base64.decode(NuvioQuickJsRunner.normalizeBase64(data), android.util.Base64.DEFAULT)
                    val transformation = when {
                        mode.contains("ctr") -> "AES/CTR/NoPadding"
                        mode.contains("ecb") -> "AES/ECB/PKCS5Padding"
                        else -> "AES/CBC/PKCS5Padding"
                    }
                    val c = javax.crypto.Cipher.getInstance(transformation)
                    // ECB takes no IV, while CTR and CBC are initialized with the IV bytes, so a
                    // wrong-length IV makes init throw and the result is "".
                    if (transformation.contains("/ECB/")) {
                        c.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(keyBytes, "AES"))
                    } else {
                        c.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(keyBytes, "AES"), javax.crypto.spec.IvParameterSpec(ivBytes))
                    }
                    // A wrong key or bad padding throws in doFinal, which yields "" instead of
                    // garbled text.
                    String(c.doFinal(bytes), Charsets.UTF_8)
                } catch (_: Throwable) { "" }
            }
            // The byte count defaults to 16 when missing or non-numeric and is clamped to 1..256.
            function("randomHex") { args ->
                try { val n = (args.getOrNull(0)?.toString()?.toIntOrNull() ?: 16) .coerceIn(1, 256); val b = ByteArray(n); java.security.SecureRandom().nextBytes(b); b.joinToString("") { "".format(it) } } catch (_: Throwable) { "" }
            }

            // A blank selector returns the whole parsed document as a single element; any parse or
            // selector error returns an empty JSON array.
            function("jsoupQuery") { args ->
                try {
                    val html = args.getOrNull(0)?.toString().orEmpty()
                    val sel = args.getOrNull(1)?.toString().orEmpty()
                    val doc = runner.parseHtmlSafe(html)
                    val elements: List<Element> =
                        if (sel.isBlank()) listOf(doc) else doc.select(sel)
                    JSONArray().apply {
                        elements.forEach { put(runner.elementToJson(it)) }
                    }.toString()
                } catch (_: Throwable) {
                    "[]"
                }
            }

            // "1" when the first top-level element of the parsed HTML matches the selector.
            function("jsoupMatches") { args ->
                try {
                    val html = args.getOrNull(0)?.toString().orEmpty()
                    val sel = args.getOrNull(1)?.toString().orEmpty()
                    // A blank selector is answered with "0" without parsing the HTML.
                    if (sel.isBlank()) "0" else {
                        val doc = runner.parseHtmlSafe(html)
                        val first = doc.children().firstOrNull()
                        if (first != null && first.`is`(sel)) "1" else "0"
                    }
                } catch (_: Throwable) { "0" }
            }

            // Children of the parsed HTML's first top-level element (or of the root when
            // there is none), optionally filtered by selector, as a JSON element list.
            function("jsoupChildren") { args ->
                try {
                    val html = args.getOrNull(0)?.toString().orEmpty()
                    val sel = args.getOrNull(1)?.toString().orEmpty()
                    val doc = runner.parseHtmlSafe(html)
                    val wrapperTop = doc.children().firstOrNull()
                    // Falls back to the document root when the parsed HTML has no top-level
                    // element.
                    val container = wrapperTop ?: doc
                    val kids = container.children()
                    val filtered = if (sel.isBlank()) kids.toList() else kids.filter { it.`is`(sel) }
                    JSONArray().apply { filtered.forEach { put(runner.elementToJson(it)) } }.toString()
                } catch (_: Throwable) { "[]" }
            }
        }

        // Bootstrap, then CryptoJS (aliased onto globalThis), then the plugin module.
        qjs.evaluate<Any?>(runner.buildBootstrapJs() + "\n; null;", "main.js")
        // Every script ends with a newline and "; null;", so a trailing line comment in the source
        // cannot swallow the terminator, and each evaluation yields null.
        qjs.evaluate<Any?>(runner.cryptoJsSource + "\n; null;", "main.js")
        // Copies a CryptoJS binding declared by the library script onto globalThis when one
        // exists, without replacing one that is already there.
        qjs.evaluate<Any?>(
            "globalThis.CryptoJS = globalThis.CryptoJS || " +
                "(typeof CryptoJS !== 'undefined' ? CryptoJS : undefined); null;",
            "main.js"
        )
        // Runs the plugin as a CommonJS-style module with its own module, exports and require. If
        // the plugin replaces module.exports, that object is stored on globalThis for the kickoff;
        // otherwise the exports object is stored.
        val moduleWrapper =
            """
                    var exports = {};
                    var module = { exports: exports };
                    (function(module, exports, require) {
                        $code
                    })(module, exports, __require);
                    globalThis.__nuvioModule = module.exports || exports;
                    null;
                """.trimIndent()
        qjs.evaluate<Any?>(moduleWrapper, "main.js")

        val isMovie = mediaType == "movie"
        // Movies pass null for season and episode; series default a missing value to 1, so season
        // null and episode 3 pass 1 and 3.
        val seasonArg = if (isMovie) "null" else (season ?: 1).toString()
        val episodeArg = if (isMovie) "null" else (episode ?: 1).toString()

        // tmdbId and mediaType go through JSONObject.quote, so they are inserted as valid JS
        // string literals. Every path delivers a payload: a missing getStreams, a rejected
        // promise, a non-array result or a thrown error all produce an empty stream list.
        val kickoff =
            """
                    (async function() {
                        try {
                            var mod = globalThis.__nuvioModule;
                            if (!mod || typeof mod.getStreams !== 'function') {
                                __bridge.deliverResult(JSON.stringify({ streams: [], castleTracks: [] }));
                                return;
                            }
                            var res = await Promise.resolve(mod.getStreams(${JSONObject.quote(tmdbId)}, ${JSONObject.quote(mediaType)}, $seasonArg, $episodeArg)).catch(function(err) {
                                __bridge.log('error', 'getStreams rejected: ' + (err && (err.stack || err.message) || String(err)));
                                return [];
                            });
                            var list = Array.isArray(res) ? res : [];
                            __bridge.deliverResult(JSON.stringify({
                                streams: list,
                                castleTracks: (globalThis.__castleCapture && Array.isArray(globalThis.__castleCapture.tracks)) ? globalThis.__castleCapture.tracks : [],
                                castleDetail: (globalThis.__castleCapture && globalThis.__castleCapture.detail) ? globalThis.__castleCapture.detail : null
                            }));
                        } catch (e) {
                            __bridge.log('error', 'async wrapper error: ' + (e && (e.stack || e.message) || String(e)));
                            __bridge.deliverResult(JSON.stringify({ streams: [], castleTracks: [], castleDetail: null }));
                        }
                    })();
                    null;
                    """.trimIndent()
        qjs.evaluate<Any?>(kickoff, "main.js")

        // Read right after the kickoff evaluation returns, so it holds a value only if
        // deliverResult ran before that point.
        val payloadStr = capturedPayload.get()
        if (payloadStr == null) android.util.Log.w("EnigmaNuvio", "[$repoKey/$plugin] capturedPayload was null!")
        // A missing payload parses as "{}"; text that is not valid JSON gives null, and both lead
        // to an empty streams array.
        val payloadJson = runCatching { JSONObject(payloadStr ?: "{}") }.getOrNull()
        val streamsJson = payloadJson?.optJSONArray("streams")?.toString() ?: "[]"
        val castleTracksJson = payloadJson?.optJSONArray("castleTracks")
        val castleDetail = payloadJson?.optJSONObject("castleDetail")
        // True for movies and for a season that is null, 0 or 1; season 2 gives false.
        val isFirstSeason = isMovie || (season ?: 1) <= 1

        // Title lists are merged with duplicates removed, and the sheet and page lists are passed
        // as snapshots.
        runner.postProcessPluginStreams(
            pluginId = plugin,
            rawStreamsJson = streamsJson,
            origLang = origLang,
            expectedTitle = expectedTitle,
            purstreamTitles = (purstreamTitles + tmdbExpectedTitles).distinct(),
            vidrockMasterMap = vidrockMasterMap,
            castleTracksJsonRaw = castleTracksJson,
            tmdbId = tmdbId,
            isAnime = isAnime,
            expectedYear = expectedYear,
            isFirstSeason = isFirstSeason,
            mediaType = mediaType,
            season = season,
            episode = episode,
            castleDetail = castleDetail,
            purstreamSheets = purstreamSheets.toList(),
            wpPages = wpPages.toList()
        ).also {
            android.util.Log.i("EnigmaNuvio", "[$repoKey/$plugin" + "" + "$tmdbId streams=${it.first.size} subs=${it.second.size}")
        }
    } catch (cancel: CancellationException) {
        // Cancellation closes the runtime and is rethrown, so it never reaches the empty-result
        // fallback or the final cleanup.
        cleanup()
        throw cancel
    } catch (e: Throwable) {
        // Any other failure, including the evaluation timeout, is logged and turned into empty
        // stream and subtitle lists.
        android.util.Log.e("EnigmaNuvio", "[$repoKey/$plugin] execution failed", e)
        Pair(emptyList(), emptyList())
    }

    // Runs after both success and the non-cancellation failure, so the runtime is closed before
    // any result is returned.
    cleanup()
    return result
}
