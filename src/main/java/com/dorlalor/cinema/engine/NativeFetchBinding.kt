/*
 * Implements a JS-callable async fetch that reads positional arguments, makes one request through
 * the runner's HTTP client, and always hands back a JSON string describing either the response or
 * a network error. While doing so it fills lists and maps shared with the runner: TMDB titles,
 * purstream titles and sheets, captured pages, and vidrock playlists. For vidrock probe hosts it
 * keeps strike counts and dead-until times on the runner. Later calls to a failing host therefore
 * return an error without touching the network for 90 seconds. Cancellation is rethrown instead of
 * becoming an error payload.
 */
package com.dorlalor.cinema.engine

import android.util.Base64
import android.util.Log
import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import org.jsoup.Jsoup
import java.net.ConnectException
import java.net.URI
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import kotlin.math.min

/**
 * `__nativeFetch(url, method, headersJson, body, timeoutMs, binary) -> JSON String`.
 *
 *  - Bounds timeout to `[500ms, 10500ms]`; vidrock requests outside the
 *    raw.githubusercontent.com / TMDB / vidrock.net allowlist are capped at
 *    `2650ms` and their hosts are tracked so dead hosts fail fast for 90s.
 *  - Returns a `{"networkError":true,"error":"closed"}` payload when the runner is closed.
 *  - 4MiB body cap normally; 12MiB when `binary` is `"1"`, in which case the
 *    body is also returned base64-encoded in `bytesB64`.
 *  - Failed fetches resolve to `{"networkError":true,...}`.
 *  - WP page capture: for "4khdhub", "uhdmovies" and "moviesdrive", successful
 *    non-search HTML pages that are not file-host mirrors push a
 *    (finalUrl, title) entry.
 *  - tmdbExpectedTitles.add(title/name) for TMDB responses.
 *  - purstream sheet capture into purstreamSheets list.
 *  - vidrock HLS master playlists are cached by final and requested URL.
 */
internal class NativeFetchBinding(
    private val quickJs: QuickJs,
    private val isClosed: AtomicBoolean,
    private val pluginKey: String,
    private val scope: CoroutineScope,
    private val runner: NuvioQuickJsRunner,
    private val vidrockMasterMap: ConcurrentHashMap<String, String>,
    private val tmdbExpectedTitles: MutableList<String>,
    private val purstreamTitles: MutableList<String>,
    private val purstreamSheets: MutableList<JSONObject>,
    private val wpPages: MutableList<Pair<String, String>>,
) : AsyncFunctionBinding<Any?> {

    /**
     * Every exit returns the same shape: a JSON string, which the engine hands to JS as a string.
     */
    override suspend fun invoke(args: Array<Any?>): Any? {
        // After close the in-flight fetch resolves to a network error.
        if (isClosed.get()) {
            return JSONObject().put("networkError", true).put("error", "closed").toString()
        }
        // Absent or null arguments become empty strings; a blank method falls back to GET and an
        // empty body is sent as null.
        val url = args.getOrNull(0)?.toString().orEmpty()
        val method = args.getOrNull(1)?.toString().orEmpty().ifBlank { "GET" }
        val headersJson = args.getOrNull(2)?.toString().orEmpty()
        val body = args.getOrNull(3)?.toString().orEmpty().takeIf { it.isNotEmpty() }
        // A missing or non-numeric timeout becomes 8000 ms before clamping: "20000" gives 10500
        // and "100" gives 500.
        val timeoutMs = (args.getOrNull(4)?.toString()?.toLongOrNull() ?: 8000L).coerceIn(500L, 10500L)
        val vidrockProbe = pluginKey == "vidrock" &&
            !Regex("^https://(?:raw\\.githubusercontent\\.com|api\\.themoviedb\\.org/3|vidrock\\.net)/.*", RegexOption.IGNORE_CASE).matches(url)
        // A probe with the default 8000 ms runs with 2650 ms; one asking for 1000 ms keeps 1000.
        val effectiveTimeout = if (vidrockProbe) min(timeoutMs, 2650L) else timeoutMs

        val binary = args.getOrNull(5)?.toString() == "1"
        // Only probes get a host key; an unparsable URL or one without a host yields empty, which
        // turns off all dead-host bookkeeping below.
        val failHost = if (vidrockProbe) {
            runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull().orEmpty()
        } else {
            ""
        }
        if (failHost.isNotEmpty()) {
            // A missing entry reads as 0, which is always in the past.
            val deadUntil = runner.deadProbeHostUntil[failHost] ?: 0L
            if (deadUntil > System.currentTimeMillis()) {
                return JSONObject().put("networkError", true).put("error", "fast-fail dead probe host: $failHost").toString()
            }
        }
        return try {
            val headersMap = LinkedHashMap<String, String>()
            // Malformed JSON is swallowed by runCatching, and the request then goes out without
            // custom headers.
            if (headersJson.startsWith("{")) {
                runCatching {
                    val obj = JSONObject(headersJson)
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        headersMap[k] = obj.optString(k)
                    }
                }
            }
            val maxBytes = if (binary) 12 * 1024 * 1024 else 4 * 1024 * 1024
            val resp = runner.http.smartRequest(
                url = url,
                method = method,
                headers = headersMap,
                body = body,
                timeoutMs = effectiveTimeout,
                maxBytes = maxBytes,
            )
            // A status of 502 or above marks the host dead for 90 s; any lower status, including
            // 4xx, clears both its dead time and its strikes.
            if (failHost.isNotEmpty()) {
                if (resp.status >= 502) {
                    runner.deadProbeHostUntil[failHost] = System.currentTimeMillis() + 90_000L
                } else {
                    runner.deadProbeHostUntil.remove(failHost)
                    runner.deadHostStrikes.remove(failHost)
                }
            }
            val bodyText = resp.text()
            // The playlist is stored under both the final and the requested URL, so a lookup by
            // either finds it.
            if (pluginKey == "vidrock" && bodyText.contains("#EXTM3U") && !url.contains("api.themoviedb.org")) {
                vidrockMasterMap[resp.url] = bodyText
                vidrockMasterMap[url] = bodyText
            }
            // Each of the four keys holding a non-blank value other than the literal "null" is
            // appended, so one response can add up to four entries, duplicates included; non-JSON
            // bodies are ignored.
            if (url.contains("api.themoviedb.org/3/")) {
                runCatching {
                    val tmdb = JSONObject(bodyText)
                    for (key in listOf("title", "name", "original_title", "original_name")) {
                        val titleVal = tmdb.optString(key).trim()
                        if (titleVal.isNotBlank() && titleVal != "null") {
                            tmdbExpectedTitles += titleVal
                            if (pluginKey == "purstream") purstreamTitles += titleVal
                        }
                    }
                }
            }
            if (pluginKey == "purstream" && url.contains("/api/v1/media/") && url.contains("/sheet")) {
                runCatching { purstreamSheets += JSONObject(bodyText) }
            }
            // Pages whose final URL matches one of these hosts count as file-host mirrors and are
            // never captured.
            val fileHostRegex = Regex(
                "(?:drive\\.google|mega\\.nz|mediafire|hubcloud|hubdrive|gdflix|vcloud|gofile|pixeldrain|1fichier|workers\\.dev|filepress)",
                RegexOption.IGNORE_CASE,
            )
            // Captures are skipped for search (?s=) and wp-json URLs, non-2xx statuses and bodies
            // without an <html tag; the title is the first h1 text, else the document title.
            if (pluginKey in setOf("4khdhub", "uhdmovies", "moviesdrive")) {
                val finalUrl = resp.url.ifBlank { url }
                if (!url.contains("?s=") && !url.contains("/wp-json/")) {
                    if (resp.status in 200..299 && !fileHostRegex.containsMatchIn(finalUrl) && bodyText.contains("<html", true)) {
                        runCatching {
                            val page = Jsoup.parse(bodyText)
                            val title = page.selectFirst("h1")?.text() ?: page.title()
                            if (finalUrl.isNotBlank()) wpPages += finalUrl to title.trim()
                        }
                    }
                }
            }
            val hdrObj = JSONObject()
            for ((name, value) in resp.headers) hdrObj.put(name, value)
            val payloadObj = JSONObject()
                .put("ok", resp.status in 200..299)
                .put("status", resp.status)
                .put("url", resp.url)
                .put("headers", hdrObj)
                .put("body", bodyText)
                .put("bytesB64", if (binary) Base64.encodeToString(resp.body, Base64.NO_WRAP) else "")
            payloadObj.toString()
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            if (failHost.isNotEmpty()) {
                val msg = t.message.orEmpty()
                // Unknown hosts, refused connections, TLS failures, and messages mentioning
                // ENOTFOUND or certificate block the host at once; other errors need two strikes.
                val looksDead = t is UnknownHostException || t is ConnectException || t is SSLException ||
                    msg.contains("ENOTFOUND", true) || msg.contains("certificate", true)
                // For example, a first timeout gives 1 strike and no block, and a second timeout
                // gives 2 and blocks the host for 90 s.
                val strikes = (runner.deadHostStrikes[failHost] ?: 0) + 1
                // Once the map holds more than 256 hosts, it is cleared entirely to keep it
                // bounded.
                if (runner.deadHostStrikes.size > 256) runner.deadHostStrikes.clear()
                runner.deadHostStrikes[failHost] = strikes
                if (looksDead || strikes >= 2) {
                    runner.deadProbeHostUntil[failHost] = System.currentTimeMillis() + 90_000L
                    // Past 40 entries, one key, chosen by the map's iteration order, is dropped.
                    if (runner.deadProbeHostUntil.size > 40) {
                        runner.deadProbeHostUntil.keys.firstOrNull()?.let { runner.deadProbeHostUntil.remove(it) }
                    }
                }
            }
            Log.w("EnigmaNuvio", "[$pluginKey] __nativeFetch error ($url): ${t.message}")
            // Failures resolve to this payload rather than rejecting, so the script must check
            // networkError itself.
            JSONObject().put("networkError", true).put("error", t.message ?: "Network request failed").toString()
        }
    }
}
