/*
 * Resolves hostnames over DNS-over-HTTPS and performs size-capped HTTP requests through OkHttp
 * clients that use that resolver. The shared enigmaDns tries two binary DoH providers, then a JSON
 * DoH fallback, then the system resolver, and drops any address in BLOCKED_SINKHOLE_IPS at every
 * step. Successful lookups are cached for 30 minutes and total failures for 45 seconds, while a
 * per-host lock makes concurrent lookups of one host share a single network resolution.
 * smartRequest picks a client by timeout bucket through clientForTimeout, merges headers, retries
 * only on exceptions, and reads the body up to maxBytes.
 */
package com.dorlalor.cinema.core.network

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONObject

class EnigmaHttpClient(cacheDir: File) {
    companion object {
        const val DEFAULT_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        /**
         * 30 × 60,000 = 1,800,000 ms; a positive entry older than this is ignored and the host is
         * resolved again.
         */
        private const val DNS_CACHE_TTL_MS = 30 * 60_000L
        /**
         * Filtering compares dotted text exactly against hostAddress or the JSON data field, so
         * only a literal string match removes an address.
         */
        val BLOCKED_SINKHOLE_IPS = setOf(
            "36.86.63.185",
            "195.35.23.222",
            "162.4.84.239",
            "114.125.0.0",
            "202.3.218.140",
            "127.0.0.1",
            "0.0.0.0"
        )

        /**
         * "host:port" of the stand-in server (stubs/) from the system property enigma.stubHost:
         * when set, every lookup answers its host and every request goes to it, its original host
         * kept in the Host header. Unset, nothing changes.
         */
        val stubHost: String? get() = System.getProperty("enigma.stubHost")?.takeIf { it.isNotBlank() }
    }

    /**
     * Short timeouts stop a stalled DoH provider from holding up the fallback chain; the 8 MiB
     * disk cache is what clearDnsCache evicts.
     */
    private val bootstrapClient = OkHttpClient.Builder()
        .connectTimeout(1800, TimeUnit.MILLISECONDS)
        .readTimeout(2000, TimeUnit.MILLISECONDS)
        .cache(Cache(File(cacheDir, "doh_dns_cache"), 8L * 1024L * 1024L))
        .build()

    /**
     * Pins both DoH hostnames to fixed addresses so the JSON fallback never needs the system
     * resolver to find the resolver itself; any other host goes to system DNS.
     */
    private val jsonDohDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> = when (hostname) {
            "dns.google" -> listOf(
                InetAddress.getByName("8.8.8.8"),
                InetAddress.getByName("8.8.4.4")
            )
            "cloudflare-dns.com" -> listOf(
                InetAddress.getByName("1.1.1.1"),
                InetAddress.getByName("1.0.0.1")
            )
            else -> Dns.SYSTEM.lookup(hostname)
        }
    }

    /**
     * newBuilder shares bootstrapClient's pool, cache and timeouts and changes only the DNS.
     */
    private val jsonDohClient = bootstrapClient.newBuilder()
        .dns(jsonDohDns)
        .build()

    /**
     * includeIPv6(false) requests A records only, and lookup also keeps only Inet4Address results,
     * so the DoH paths yield IPv4 alone.
     */
    private val googleDoh = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url("https://dns.google/dns-query".toHttpUrl())
        .bootstrapDnsHosts(
            InetAddress.getByName("8.8.8.8"),
            InetAddress.getByName("8.8.4.4")
        )
        .includeIPv6(false)
        .build()

    /**
     * Consulted only when the first provider throws or returns nothing outside the blocked set.
     */
    private val cloudflareDoh = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
        .bootstrapDnsHosts(
            InetAddress.getByName("1.1.1.1"),
            InetAddress.getByName("1.0.0.1")
        )
        .includeIPv6(false)
        .build()

    /**
     * Maps hostname to the time it was stored and its resolved addresses.
     */
    private val dnsCache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()
    /**
     * Maps hostname to the time its last full resolution failed.
     */
    private val failedDnsCache = ConcurrentHashMap<String, Long>()
    /**
     * Access-ordered (true) and capped at 512 by dropping the least recently used entry; lookup
     * reads and writes it only inside synchronized(dnsHostLocks).
     */
    private val dnsHostLocks = object : LinkedHashMap<String, Any>(512, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any>?): Boolean = size > 512
    }

    val enigmaDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            stubHost?.let { return listOf(InetAddress.getByName(it.substringBeforeLast(':'))) }
            // Loopback literals skip caching and DoH entirely.
            if (hostname == "localhost" || hostname == "::1" || hostname == "127.0.0.1") {
                return listOf(InetAddress.getByName(hostname))
            }
            if (hostname.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))) {
                return listOf(InetAddress.getByName(hostname))
            }
            val now = System.currentTimeMillis()
            val cached = dnsCache[hostname]
            // Lock-free fast path for fresh entries.
            if (cached != null && (now - cached.first) < DNS_CACHE_TTL_MS) return cached.second

            val failedAt = failedDnsCache[hostname]
            // A host that failed at time t keeps throwing without network traffic until t + 45,000
            // ms.
            if (failedAt != null && (now - failedAt) < 45_000L) {
                throw UnknownHostException("Cached negative DNS for $hostname")
            }

            // One lock object per hostname: concurrent lookups of the same host wait and then
            // reuse the first result, while different hosts resolve in parallel.
            val lock = synchronized(dnsHostLocks) { dnsHostLocks.getOrPut(hostname) { Any() } }
            synchronized(lock) {
                // Both caches are checked again because another thread may have filled them while
                // this one waited for the lock.
                val retryNow = System.currentTimeMillis()
                dnsCache[hostname]?.let { entry ->
                    if ((retryNow - entry.first) < DNS_CACHE_TTL_MS) return entry.second
                }
                failedDnsCache[hostname]?.let { failed ->
                    if ((retryNow - failed) < 45_000L) throw UnknownHostException("Cached negative DNS for $hostname")
                }

                val result = mutableListOf<InetAddress>()
                // The first provider that yields at least one non-blocked IPv4 address wins; its
                // exceptions are swallowed so the next one is tried.
                for (provider in listOf(googleDoh, cloudflareDoh)) {
                    try {
                        val ips = provider.lookup(hostname)
                            .filterIsInstance<Inet4Address>()
                            .filterNot { ip -> BLOCKED_SINKHOLE_IPS.contains(ip.hostAddress) }
                        if (ips.isNotEmpty()) {
                            result.addAll(ips)
                            break
                        }
                    } catch (_: Exception) {
                        // Try the next DoH provider.
                    }
                }

                if (result.isEmpty()) {
                    // The JSON endpoints are tried only when neither binary provider produced a
                    // usable address.
                    resolveJsonDoh(hostname)
                        .takeIf { it.isNotEmpty() }
                        ?.forEach { result.add(it) }
                }

                if (result.isEmpty()) {
                    // Last resort; blocked addresses are still removed, but results are not
                    // limited to IPv4 here.
                    try {
                        result.addAll(
                            Dns.SYSTEM.lookup(hostname)
                                .filterNot { ip -> BLOCKED_SINKHOLE_IPS.contains(ip.hostAddress) }
                        )
                    } catch (_: Exception) {
                        // Fall through to cached negative response.
                    }
                }

                if (result.isEmpty()) {
                    // Records the failure so that lookups during the next 45 seconds throw at
                    // once.
                    failedDnsCache[hostname] = retryNow
                    throw UnknownHostException("Unable to resolve non-sinkholed IP for $hostname")
                }
                failedDnsCache.remove(hostname)

                // Bounded before inserting: expired entries are pruned first, and if more than 512
                // remain the whole map is cleared.
                if (dnsCache.size > 512) {
                    dnsCache.entries.removeIf { (retryNow - it.value.first) >= DNS_CACHE_TTL_MS }
                    if (dnsCache.size > 512) dnsCache.clear()
                }
                if (failedDnsCache.size > 256) {
                    failedDnsCache.entries.removeIf { (retryNow - it.value) >= 45_000L }
                    if (failedDnsCache.size > 256) failedDnsCache.clear()
                }
                // The timestamp is retryNow, taken on entering the lock, so the TTL counts from
                // before the network work rather than after it.
                dnsCache[hostname] = Pair(retryNow, result)
                return result
            }
        }
    }

    /**
     * All traffic from this client resolves through enigmaDns; up to 24 idle connections are kept
     * for 90 seconds.
     */
    val okHttpClient = OkHttpClient.Builder()
        .dns(enigmaDns)
        .addInterceptor { chain ->
            val request = chain.request()
            val stub = stubHost
            if (stub == null || request.url.host == "127.0.0.1" || request.url.host == "localhost") {
                chain.proceed(request)
            } else {
                val url = request.url.newBuilder().scheme("http")
                    .host(stub.substringBeforeLast(':')).port(stub.substringAfterLast(':').toInt())
                    // the stand-in's JDK server rejects a raw '|' (TMDB's "or") in the query
                    .encodedQuery(request.url.encodedQuery?.replace("|", "%7C")).build()
                chain.proceed(request.newBuilder().url(url).header("Host", request.url.host).build())
                    .newBuilder().request(request).build()
            }
        }
        .connectionPool(ConnectionPool(24, 90L, TimeUnit.SECONDS))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Shares the DNS and connection pool, with longer timeouts for slow media responses.
     */
    val playerOkHttpClient: OkHttpClient =
        okHttpClient.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

    /**
     * Keyed by rounded timeout in ms; each value is a derived client.
     */
    private val timeoutClients = ConcurrentHashMap<Long, OkHttpClient>()

    /**
     * Returns the first provider's non-empty list, or an empty list; every failure, including a
     * non-JSON body, is caught per provider.
     */
    private fun resolveJsonDoh(hostname: String): List<InetAddress> {
        val encoded = URLEncoder.encode(hostname, "UTF-8")
        val providers = listOf(
            "https://dns.google/resolve?name=$encoded&type=A",
            "https://cloudflare-dns.com/dns-query?name=$encoded&type=A"
        )
        for (provider in providers) {
            try {
                val request = Request.Builder()
                    .url(provider)
                    .header("Accept", "application/dns-json")
                    .build()
                jsonDohClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string().orEmpty()
                    val answers = JSONObject(body).optJSONArray("Answer") ?: return@use
                    val ips = mutableListOf<InetAddress>()
                    for (i in 0 until answers.length()) {
                        val answer = answers.optJSONObject(i) ?: continue
                        // Type 1 is the DNS A record, so CNAME entries in the answer chain are
                        // skipped.
                        if (answer.optInt("type") != 1) continue
                        val ipText = answer.optString("data").trim()
                        if (ipText.isBlank() || BLOCKED_SINKHOLE_IPS.contains(ipText)) continue
                        // Unparseable text is dropped instead of failing the whole answer.
                        runCatching { InetAddress.getByName(ipText) }.getOrNull()?.let { ips.add(it) }
                    }
                    // Returning from inside use closes the response before the list is handed
                    // back.
                    if (ips.isNotEmpty()) return ips
                }
            } catch (_: Exception) {
                // Try next DoH provider.
            }
        }
        return emptyList()
    }

    /**
     * Exactly 10,000 ms returns the base client unchanged. Other values are clamped to 1.5 to 60
     * seconds and rounded up to 500 ms: 2,200 gives (2,200 + 499) / 500 × 500 = 2,500, 100 gives
     * 1,500 and 90,000 gives 60,000.
     */
    fun clientForTimeout(timeoutMs: Long): OkHttpClient {
        if (timeoutMs == 10_000L) return okHttpClient
        val safe = timeoutMs.coerceIn(1_500L, 60_000L)
        // Round up to 500 ms buckets so only a small set of derived clients is kept.
        val bucket = ((safe + 499L) / 500L) * 500L
        return timeoutClients.getOrPut(bucket) {
            // When more than 24 clients are cached, all are dropped before adding the new one;
            // derived clients keep the base write timeout.
            if (timeoutClients.size > 24) timeoutClients.clear()
            okHttpClient.newBuilder()
                .connectTimeout(bucket, TimeUnit.MILLISECONDS)
                .readTimeout(bucket, TimeUnit.MILLISECONDS)
                .build()
        }
    }

    /**
     * Runs on Dispatchers.IO. Any HTTP status, 4xx and 5xx included, is returned on the first
     * response; only thrown exceptions lead to another attempt.
     */
    suspend fun smartRequest(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        contentType: String = "application/json",
        timeoutMs: Long = 10000L,
        maxBytes: Int = 4 * 1024 * 1024,
        maxTries: Int = 1
    ): HttpResponseData = withContext(Dispatchers.IO) {
        val client = clientForTimeout(timeoutMs)
        val attempts = maxTries.coerceAtLeast(1)
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            try {
                val request = Request.Builder().url(url).apply {
                    val mergedHeaders = LinkedHashMap<String, String>().apply {
                        // The default User-Agent goes in first so a caller's value replaces it;
                        // header() later replaces same-named headers regardless of case.
                        put("User-Agent", DEFAULT_UA)
                        headers.forEach { (key, value) -> put(key, value) }
                        // Placed after the caller's headers so retries always close their
                        // connection rather than reuse a pooled one.
                        if (attempt > 0) put("Connection", "close")
                    }
                    // A caller Content-Type header in any case overrides the contentType parameter
                    // for the body's media type.
                    val effectiveContentType = mergedHeaders.entries
                        .firstOrNull { it.key.equals("content-type", ignoreCase = true) }
                        ?.value
                        ?.takeIf { it.isNotBlank() }
                        ?: contentType
                    mergedHeaders.forEach { (key, value) ->
                        val headerName = key.lowercase(Locale.ROOT)
                        // Host, Accept-Encoding and Content-Length are left for OkHttp to set, and
                        // blank names or values are dropped.
                        if (
                            key.isNotBlank() &&
                            value.isNotBlank() &&
                            headerName != "host" &&
                            headerName != "accept-encoding" &&
                            headerName != "content-length"
                        ) {
                            // Headers that OkHttp rejects are skipped.
                            runCatching { header(key, value) }
                        }
                    }
                    // Unrecognised methods such as "OPTIONS" are sent as GET.
                    when (method.uppercase(Locale.ROOT)) {
                        "HEAD" -> head()
                        "POST", "PUT", "PATCH", "DELETE" -> {
                            val requestBody = when {
                                // POST, PUT and PATCH always carry a body, which is empty when
                                // body is null; DELETE has one only when body is given.
                                body != null || method.uppercase(Locale.ROOT) in setOf("POST", "PUT", "PATCH") -> {
                                    (body ?: "").toRequestBody(effectiveContentType.toMediaType())
                                }
                                else -> null
                            }
                            this.method(method.uppercase(Locale.ROOT), requestBody)
                        }
                        else -> get()
                    }
                }.build()

                client.newCall(request).execute().use { response ->
                    val responseHeaders = LinkedHashMap<String, String>()
                    // Keys are lowercased and a repeated header keeps only its last value.
                    response.headers.forEach { (key, value) ->
                        responseHeaders[key.lowercase(Locale.ROOT)] = value
                    }
                    val stream = response.body?.byteStream()
                    val data = if (stream != null) {
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(16 * 1024)
                        var total = 0
                        while (true) {
                            val n = stream.read(buf)
                            if (n <= 0) break
                            // Excess bytes are silently discarded: with the 4 MiB cap of 4,194,304
                            // and 4,190,000 already read, a 16,384-byte chunk contributes only
                            // 4,304 bytes.
                            val allowed = min(n, maxBytes - total)
                            if (allowed > 0) {
                                out.write(buf, 0, allowed)
                                total += allowed
                            }
                            if (total >= maxBytes) break
                        }
                        out.toByteArray()
                    } else {
                        ByteArray(0)
                    }
                    // url reflects the final request after any redirects were followed.
                    return@withContext HttpResponseData(
                        status = response.code,
                        url = response.request.url.toString(),
                        headers = responseHeaders,
                        body = data
                    )
                }
            } catch (e: Throwable) {
                // Only the latest failure is kept; it is rethrown after the last attempt.
                lastError = e
            }
        }

        throw lastError ?: IllegalStateException("HTTP request failed: $url")
    }

    suspend fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Long = 10000L,
        maxBytes: Int = 2 * 1024 * 1024
    ): String {
        val response = smartRequest(url, headers = headers, timeoutMs = timeoutMs, maxBytes = maxBytes)
        // 3xx counts as success; because redirects are followed, only an unfollowed one such as
        // 304 reaches here.
        if (response.status !in 200..399) {
            throw IllegalStateException("HTTP ${response.status} for $url")
        }
        return response.text()
    }

    /**
     * Fills the DNS caches ahead of time; a failed host is silently left in the negative cache.
     */
    suspend fun warmUpHosts(hosts: List<String>) {
        withContext(Dispatchers.IO) {
            hosts.forEach { host ->
                runCatching { enigmaDns.lookup(host) }
            }
        }
    }

    /**
     * failedDnsCache is not cleared, so a host that failed within the last 45 seconds still
     * throws.
     */
    fun clearDnsCache() {
        dnsCache.clear()
        synchronized(dnsHostLocks) { dnsHostLocks.clear() }
        // Evicts the disk cache that bootstrapClient shares with jsonDohClient.
        runCatching { bootstrapClient.cache?.evictAll() }
    }
}
