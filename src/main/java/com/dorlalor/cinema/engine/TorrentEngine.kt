/*
 * Streams one video file out of a torrent through libtorrent4j. A single SessionManager is started
 * lazily by ensureSession and reused for every torrent, while prepareStream and readRange hand
 * their work to the IO dispatcher. The file being played is held in current as an
 * ActiveTorrentFile. Download order is steered by a piece-priority window: initPieceWindowMask
 * opens it at the file's first piece, and updateRollingPieceWindow slides it to the anchor piece
 * it is given. stopAll bumps prepSeq and then works under mutex, so it is ordered against
 * in-flight preparation before it drops the handle, stops the foreground service and wipes the
 * save directory.
 */
package com.dorlalor.cinema.engine

import android.content.Context
import android.content.Intent
import android.os.Build
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

/**
 * P2P engine on libtorrent4j: prepares the video file of a torrent for streaming and reads
 * byte ranges of it on demand, fetching pieces through a sliding priority window.
 */
class TorrentEngine(private val context: Context, private val http: EnigmaHttpClient? = null) {

    /**
     * Holds the tracker lists and the pure helpers for trackers, compact peer lists and window
     * sizing. None of them touch the session.
     */
    companion object {
        /** Default public trackers; live `tr=` URLs from a magnet are added after them. */
        val TRACKERS = listOf(
            "udp://open.demonii.com:1337/announce",
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.tracker.cl:1337/announce",
            "udp://open.stealth.si:80/announce",
            "udp://tracker.torrent.eu.org:451/announce",
            "udp://tracker.bittor.pw:1337/announce",
            "udp://explodie.org:6969/announce",
            "udp://tracker.cyberia.is:6969/announce",
            "udp://tracker-udp.gbitt.info:80/announce",
            "https://tracker.tamersunion.org:443/announce",
            "https://tracker.pmman.tech:443/announce",
            "https://tracker.zhuqiy.com:443/announce",
            "https://004430.xyz:443/announce",
        )

        /** HTTPS trackers used for the DoH announce. */
        val DOH_HTTPS_TRACKERS = listOf(
            "https://tracker.pmman.tech:443/announce",
            "https://tracker.zhuqiy.com:443/announce",
            "https://ht.therarbg.to:443/announce",
            "https://tracker.nekomi.cn:443/announce",
            "https://004430.xyz:443/announce",
            "https://tr.nyacat.pw:443/announce",
            "https://tracker.7471.top:443/announce",
            "https://open.ftorrent.com:443/announce",
        )

        /** Tracker hosts treated as dead; URLs on them are dropped. */
        private val DEAD_TRACKER_HOST_RE = Regex(
            "(?:^|\\.)(?:" +
                "opentracker\\.i2p\\.rocks|tracker\\.openbittorrent\\.com|exodus\\.desync\\.com|" +
                "9\\.rarbg\\.(?:to|me)|1337x\\.to|p4p\\.arenabg\\.com|tracker\\.tiny-vps\\.com|" +
                "tracker\\.moeking\\.me|tracker\\.auctor\\.tv|tracker\\.theoks\\.net|" +
                "tracker\\.leechers-paradise\\.org|tracker\\.coppersurfer\\.tk|" +
                "zer0day\\.ch|tracker\\.internetwarriors\\.net|retracker\\.lanta-net\\.ru|" +
                "bt\\.xxx-tracker\\.com|tracker\\.bittorrent\\.pw|tracker\\.dler\\.org|" +
                "nyaa\\.tracker\\.wf|open\\.acgnxtracker\\.com|tracker\\.gbitt\\.info" +
                ")$",
            RegexOption.IGNORE_CASE,
        )

        internal const val MAGNET_META_TIMEOUT_MS = 20_000L
        internal const val DEAD_SWARM_BAILOUT_MS = 18_000L
        internal const val STALLED_PIECE_BAILOUT_MS = 22_000L

        /** True for http(s)/udp/ws(s) tracker URLs whose host isn't matched by [DEAD_TRACKER_HOST_RE]. */
        internal fun isLiveTrackerUrl(raw: String): Boolean {
            // A leading "tracker:" is stripped only for the checks below. The scheme must be http,
            // https, udp, ws or wss, in any letter case.
            val url = raw.removePrefix("tracker:").trim()
            if (!Regex("^(?:https?|udp|wss?)://", RegexOption.IGNORE_CASE).containsMatchIn(url)) {
                return false
            }
            // URI throws on malformed input, and that case is treated as having no host, so the
            // URL is rejected.
            val host = try {
                URI(url).host?.trim()
            } catch (_: Throwable) {
                null
            }
            if (host.isNullOrBlank()) return false
            // The dead-host regex is anchored at the end and needs either the start of the host or
            // a dot before the name. A subdomain of a listed host is rejected, but a host that
            // merely ends with the same letters without a dot is not.
            return !DEAD_TRACKER_HOST_RE.containsMatchIn(host)
        }

        /** Default trackers plus the live `tr=` URLs of [magnet]; stops once 24 are collected. */
        internal fun extractTrackersFromMagnet(magnet: String): List<String> {
            // LinkedHashSet keeps the defaults first and in order and silently drops duplicate
            // URLs. With the 13 defaults, at most 11 magnet trackers can be added.
            val out = LinkedHashSet<String>().apply { addAll(TRACKERS) }
            // A magnet with no '?' gives an empty query, so only the defaults come back.
            val query = magnet.substringAfter('?', "")
            for (part in query.split('&')) {
                if (!part.startsWith("tr=", ignoreCase = true)) continue
                // A parameter that fails to percent-decode, such as one with a broken escape, is
                // skipped instead of aborting the whole list.
                val raw = try {
                    URLDecoder.decode(part.substring(3), "UTF-8")
                } catch (_: Throwable) { null }?.trim() ?: continue
                if (raw.isBlank() || !isLiveTrackerUrl(raw)) continue
                out.add(raw)
                // The cap is checked right after each add, so the result never grows beyond 24
                // entries.
                if (out.size >= 24) break
            }
            return out.toList()
        }

        /** Parse the compact IPv4 peer list from a bencoded tracker response body. */
        internal fun parseCompactPeersFromBencode(body: ByteArray): List<Pair<String, Int>> {
            // Find `5:peers` then the decimal length until `:`.
            if (body.size < 12) return emptyList()
            // Scans byte by byte for the first occurrence of the marker instead of decoding the
            // whole bencode tree. Bodies shorter than 12 bytes were already rejected above.
            val marker = "5:peers".toByteArray(Charsets.US_ASCII)
            var idx = -1
            for (i in 0..(body.size - marker.size)) {
                var match = true
                for (j in marker.indices) {
                    if (body[i + j] != marker[j]) { match = false; break }
                }
                if (match) { idx = i; break }
            }
            if (idx < 0) return emptyList()
            // j now points just after the marker, where the decimal length of the peers string
            // must begin.
            var j = idx + marker.size
            // Length must start with a non-zero digit.
            if (j >= body.size || body[j].toInt().toChar() !in '1'..'9') return emptyList()
            // Length digits
            var lenEnd = -1
            // The colon has to turn up within 7 bytes after the marker, so the length has at most
            // 6 digits. If no colon is found, lenEnd stays -1 and the next check returns empty.
            while (j < body.size && j < idx + marker.size + 7) {
                val c = body[j].toInt().toChar()
                if (c == ':') { lenEnd = j; break }
                if (c !in '0'..'9') return emptyList()
                j++
            }
            if (lenEnd <= idx + marker.size) return emptyList()
            val lenStr = String(body, idx + marker.size, lenEnd - (idx + marker.size), Charsets.US_ASCII)
            // The input "5:peers12:" followed by twelve bytes gives len 12 and start just past the
            // colon, which makes two 6-byte peer entries.
            val len = lenStr.toIntOrNull() ?: return emptyList()
            val start = lenEnd + 1
            // A length under one entry, or one that runs past the end of the body, yields no peers
            // at all rather than a partial list.
            if (len < 6 || start + len > body.size) return emptyList()
            val out = ArrayList<Pair<String, Int>>(len / 6)
            var p = start
            // Each entry is 4 address bytes followed by a big-endian 2-byte port. Trailing bytes
            // that don't fill a whole entry are ignored.
            while (p + 6 <= start + len) {
                val a = body[p].toInt() and 0xFF
                val b = body[p + 1].toInt() and 0xFF
                val c = body[p + 2].toInt() and 0xFF
                val d = body[p + 3].toInt() and 0xFF
                // Bytes are masked with 0xFF to undo Kotlin's signed Byte. Port bytes 0x01 and
                // 0x00 give 256.
                val port = ((body[p + 4].toInt() and 0xFF) shl 8) or (body[p + 5].toInt() and 0xFF)
                // Skip 0.x, loopback, 10.x and 192.168.x.
                val addrOk = when {
                    // The first matching rule wins, so a peer is kept only when its address passes
                    // and its port is not 0.
                    a == 0 || a == 127 -> false
                    a == 10 -> false
                    a == 192 && b == 168 -> false
                    else -> port in 1..65535
                }
                if (addrOk) out.add("$a.$b.$c.$d" to port)
                p += 6
            }
            return out
        }
    }
    /**
     * Every torrent's data goes under this directory. stopAllLocked deletes everything in it, so
     * nothing else should be stored here.
     */
    internal val saveRoot = File(context.filesDir, "torrents").also { it.mkdirs() }
    /**
     * Set by ensureSession after a successful start (tests hand it a loopback-only session).
     * Cleared by nothing shown here.
     */
    internal var session: SessionManager? = null
    /**
     * Serializes stopAll against preparation, together with inflightDeferred and inflightHash.
     */
    internal val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed or cancelled announce from cancelling its siblings. The IO
     * dispatcher suits blocking network calls.
     */
    private val announceScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    )

    /** Announces [infoHashHex] to the HTTPS trackers in the background when an HTTP client is set. */
    internal fun launchHttpsDohAnnounce(handle: TorrentHandle, infoHashHex: String) {
        val client = http ?: return
        // Skips the announce when the hash is not exactly 40 hex digits or the handle was already
        // removed.
        if (!Regex("^[a-fA-F0-9]{40}$").matches(infoHashHex) || !handle.isValid) return
        // Fire-and-forget: the caller never waits for httpsDohAnnounce, and its result is not used
        // here.
        announceScope.launch {
            httpsDohAnnounce(infoHashHex, handle, client)
        }
    }

    /**
     * Single shared session; DHT, LSD, uTP and TCP stay enabled.
     */
    internal fun ensureSession(): SessionManager? {
        return try {
            // Returns the running session unchanged, so every torrent shares one session and its
            // settings are applied only once.
            session?.let { if (it.isRunning) return it }
            val sp = SettingsPack().apply {
                setEnableDht(true)
                setEnableLsd(true)
                // Replaces the built-in DHT bootstrap list with these comma-separated host:port
                // routers.
                setString(
                    org.libtorrent4j.swig.settings_pack.string_types
                        .dht_bootstrap_nodes.swigValue(),
                    "router.bittorrent.com:6881,dht.transmissionbt.com:6881,router.utorrent.com:6881,dht.libtorrent.org:25401",
                )
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_outgoing_utp.swigValue(), true)
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_incoming_utp.swigValue(), true)
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_outgoing_tcp.swigValue(), true)
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_incoming_tcp.swigValue(), true)
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_upnp.swigValue(), true)
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_natpmp.swigValue(), true)
                // Announces to every tracker in every tier instead of stopping at the first one
                // that works, which matters with the long tracker lists built above.
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.announce_to_all_trackers.swigValue(), true)
                setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.announce_to_all_tiers.swigValue(), true)
                // With this off, libtorrent uses DHT alongside the trackers rather than only after
                // they fail.
                setBoolean(
                    org.libtorrent4j.swig.settings_pack.bool_types.use_dht_as_fallback.swigValue(),
                    false,
                )
                setBoolean(
                    org.libtorrent4j.swig.settings_pack.bool_types.dht_aggressive_lookups.swigValue(),
                    true,
                )
                // Session-wide limits: at most 4 torrents download at once, with up to 240
                // connections shared between them.
                connectionsLimit(240)
                activeDownloads(4)
                activeTrackerLimit(48)
                activeDhtLimit(120)
                // Mixed mode prefers TCP while uTP stays enabled.
                setInteger(
                    org.libtorrent4j.swig.settings_pack.int_types.mixed_mode_algorithm.swigValue(),
                    org.libtorrent4j.swig.settings_pack.bandwidth_mixed_algo_t.prefer_tcp.swigValue(),
                )
                // A deep request queue per peer lets fast peers keep many blocks in flight for the
                // top-priority window pieces.
                setInteger(org.libtorrent4j.swig.settings_pack.int_types.max_out_request_queue.swigValue(), 2500)
                // Short request/peer timeouts so stalled peers are dropped quickly.
                setInteger(org.libtorrent4j.swig.settings_pack.int_types.request_timeout.swigValue(), 10)
                setInteger(org.libtorrent4j.swig.settings_pack.int_types.peer_timeout.swigValue(), 16)
                setInteger(org.libtorrent4j.swig.settings_pack.int_types.aio_threads.swigValue(), 4)
                // Protocol encryption allowed in both directions, plaintext or RC4.
                setInteger(
                    org.libtorrent4j.swig.settings_pack.int_types.out_enc_policy.swigValue(),
                    org.libtorrent4j.swig.settings_pack.enc_policy.pe_enabled.swigValue(),
                )
                setInteger(
                    org.libtorrent4j.swig.settings_pack.int_types.in_enc_policy.swigValue(),
                    org.libtorrent4j.swig.settings_pack.enc_policy.pe_enabled.swigValue(),
                )
                setInteger(
                    org.libtorrent4j.swig.settings_pack.int_types.allowed_enc_level.swigValue(),
                    org.libtorrent4j.swig.settings_pack.enc_level.pe_both.swigValue(),
                )
                // Under the stand-in setting the session stays on this machine: no DHT, LSD, UPnP
                // or NAT-PMP, and it listens on loopback only.
                if (EnigmaHttpClient.stubHost != null) {
                    setEnableDht(false)
                    setEnableLsd(false)
                    setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_upnp.swigValue(), false)
                    setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_natpmp.swigValue(), false)
                    setString(org.libtorrent4j.swig.settings_pack.string_types.listen_interfaces.swigValue(), "127.0.0.1:0")
                    setString(org.libtorrent4j.swig.settings_pack.string_types.outgoing_interfaces.swigValue(), "127.0.0.1")
                }
            }
            // The session is published to the field only after start returns. If both start
            // attempts throw, the outer catch returns null and session keeps its old value.
            SessionManager().apply {
                try {
                    // If the tuned SettingsPack is rejected, the session starts with libtorrent's
                    // defaults, and none of the settings above apply.
                    start(SessionParams(sp))
                } catch (_: Throwable) {
                    // Fall back to the default settings.
                    start()
                }
                session = this
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Starts the shared session ahead of the first playback.
     */
    fun warmSession() {
        // Exceptions are swallowed, so a failed warm-up is invisible. The next ensureSession call
        // simply tries again.
        try { ensureSession() } catch (_: Throwable) {}
    }

    /**
     * Fetches the .torrent file for [hashHex] from public mirrors, `itorrents.org` first.
     */
    internal suspend fun fetchTorrentInfoFromHttps(hashHex: String): TorrentInfo? {
        // With no HTTP client, or with a hash that isn't 40 hex digits, no request is made and
        // null is returned.
        val client = http ?: return null
        if (!Regex("^[a-fA-F0-9]{40}$").matches(hashHex)) return null
        // The hash is upper-cased before it is built into the mirror URLs.
        val upper = hashHex.uppercase()
        val mirrors = listOf(
            "https://itorrents.org/torrent/$upper.torrent",
            "https://btcache.me/torrent/$upper",
        )
        // The whole mirror fallback is capped at 1.8 seconds. On timeout withTimeoutOrNull cancels
        // the mirror fetch and this returns null, so a slow mirror cannot hold up preparation for
        // long.
        return withTimeoutOrNull(1_800L) {
            fetchFirstValidTorrent(mirrors, upper, client)
        }
    }

    /**
     * Prepares the torrent given by [magnet] / [infoHashHex] for streaming and returns the selected file.
     */
    suspend fun prepareStream(
        magnet: String,
        infoHashHex: String,
        requestedIdx: Int? = null,
        episodeNum: Int? = null,
        titleLabel: String = "P2P Video",
    ): ActiveTorrentFile? = withContext(Dispatchers.IO) {
        // Blocking libtorrent work runs on the IO dispatcher instead of the caller's thread.
        prepareActiveFile(infoHashHex, titleLabel, magnet, requestedIdx, episodeNum)
    }

    /**
     * Reads [length] bytes starting at file-byte [offsetByte], waiting up to [timeoutMs]
     * or until [shouldAbort] returns true.
     */
    suspend fun readRange(
        active: ActiveTorrentFile,
        offsetByte: Long,
        length: Int,
        timeoutMs: Long = 28_000L,
        shouldAbort: () -> Boolean = { false },
    ): ByteArray? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. shouldAbort lets the caller end the wait before timeoutMs
        // runs out.
        awaitAndReadRange(offsetByte, active, length, timeoutMs, shouldAbort)
    }

    /** How far ahead we let libtorrent fetch (10 MiB cold, 24 MiB warm, as a piece count). */
    internal fun maxWindowAheadPieces(pieceLength: Int, isColdStart: Boolean = true): Int {
        // Cold start means reading has not yet moved past the first two pieces of the file, as
        // computed in updateRollingPieceWindow.
        val bytes = if (isColdStart) 10 * 1024 * 1024 else 24 * 1024 * 1024
        // Piece lengths under 16 KiB are raised to 16 KiB, which also avoids dividing by zero or a
        // negative value.
        val pl = pieceLength.coerceAtLeast(16 * 1024)
        val raw = bytes / pl
        val lo = if (isColdStart) 1 else 3
        val hi = if (isColdStart) 5 else 16
        // Cold start is limited to 1 to 5 pieces and warm to 3 to 16. With 1 MiB pieces, cold
        // gives 10, clamped to 5, and warm gives 24, clamped to 16. With 16 MiB pieces, cold gives
        // 0, raised to 1, and warm gives 1, raised to 3.
        return raw.coerceIn(lo, hi)
    }

    /**
     * Sets the initial per-piece priorities: a short window from [firstPiece] gets descending priorities and
     * the rest stays IGNORE until [updateRollingPieceWindow] moves the window. The last piece gets DEFAULT
     * when it lies outside the window.
     */
    internal fun initPieceWindowMask(
        handle: TorrentHandle,
        numPieces: Int,
        firstPiece: Int,
        lastPiece: Int,
        pieceLength: Int,
    ): Pair<Int, Int> {
        // At least one slot is allocated, so the priority array is never empty, even for a zero
        // piece count.
        val safeN = maxOf(1, numPieces)
        var windowEnd = firstPiece + maxWindowAheadPieces(pieceLength, isColdStart = true)
        // Example: firstPiece 100, lastPiece 500, 2 MiB pieces. The cold window is 5 pieces, so
        // windowEnd is 105.
        windowEnd = minOf(lastPiece, windowEnd)
        // Pieces outside [firstPiece..windowEnd] stay IGNORE.
        val pr = org.libtorrent4j.Priority.array(org.libtorrent4j.Priority.IGNORE, safeN)
        var i = firstPiece
        while (i <= windowEnd) {
            // Indices outside the torrent are skipped rather than written, guarding against a
            // firstPiece or lastPiece out of range.
            if (i in 0 until safeN) {
                // With the example above, piece 100 gets TOP_PRIORITY, 101 gets SIX, 102 and 103
                // get FIVE, and 104 and 105 get THREE.
                pr[i] = when (i) {
                    firstPiece -> org.libtorrent4j.Priority.TOP_PRIORITY
                    firstPiece + 1 -> org.libtorrent4j.Priority.SIX
                    in (firstPiece + 2)..(firstPiece + 3) -> org.libtorrent4j.Priority.FIVE
                    else -> org.libtorrent4j.Priority.THREE
                }
            }
            i++
        }
        // The file's last piece is requested early at DEFAULT when it falls outside the window, as
        // in the example, where piece 500 gets DEFAULT.
        if (lastPiece > windowEnd && lastPiece >= 0 && lastPiece < safeN) {
            pr[lastPiece] = org.libtorrent4j.Priority.DEFAULT
        }
        try {
            // Every other piece in the torrent is IGNORE, so nothing outside the window is
            // downloaded. If libtorrent throws, the error is swallowed and the returned bounds are
            // still used.
            handle.prioritizePieces(pr)
            // Request the first piece immediately.
            handle.setPieceDeadline(firstPiece, 0)
        } catch (_: Throwable) {}
        // The caller stores these bounds as the window's start and end, which
        // updateRollingPieceWindow reads later.
        return firstPiece to windowEnd
    }

    /**
     * Moves the priority window to [anchorPiece]: pieces leaving the window that aren't downloaded yet go back
     * to IGNORE (the last piece is kept), the new window gets TOP / 6 / 5 / 3 priorities and a deadline on its
     * first piece.
     */
    internal fun updateRollingPieceWindow(active: ActiveTorrentFile, anchorPiece: Int) {
        // An anchor before the file's first piece is clamped up to it.
        val safeAnchor = maxOf(active.firstPiece, anchorPiece)
        // Only anchors at firstPiece or firstPiece + 1 count as cold. Example: firstPiece 100 with
        // anchor 103 is warm, so with 2 MiB pieces the window is 12 pieces and newEnd is 115.
        val cold = safeAnchor <= active.firstPiece + 1
        val nPieces = maxWindowAheadPieces(active.pieceLength, isColdStart = cold)
        val newEnd = minOf(active.lastPiece, safeAnchor + nPieces)
        // Does nothing when the window already starts at the anchor and already reaches newEnd, so
        // repeated reads in the same piece don't re-issue priorities.
        if (active.windowStart <= active.lastPiece &&
            active.firstPiece <= active.windowStart &&
            safeAnchor >= active.windowStart &&
            active.windowEnd >= newEnd &&
            active.windowStart == safeAnchor
        ) return
        // The old window is cleared only when its stored bounds are consistent and inside the
        // file.
        if (active.windowStart <= active.lastPiece && active.firstPiece <= active.windowStart &&
            active.windowEnd >= active.windowStart && active.windowStart <= active.windowEnd
        ) {
            for (p in active.windowStart..active.windowEnd) {
                // In the example, old pieces 100 to 102 drop out of the window. Pieces already
                // downloaded and the file's last piece keep their priority.
                if (p in safeAnchor..newEnd || p == active.lastPiece) continue
                try {
                    if (!active.handle.havePiece(p)) {
                        active.handle.piecePriority(p, org.libtorrent4j.Priority.IGNORE)
                    }
                } catch (_: Throwable) {}
            }
        }
        // Ramp: anchor TOP_PRIORITY, next SIX, the next three FIVE and the rest THREE. The
        // first-window ramp gives FIVE to only two pieces. In the example, 103 is TOP, 104 is SIX,
        // 105 to 107 are FIVE and 108 to 115 are THREE.
        if (safeAnchor <= newEnd) {
            for (p in safeAnchor..newEnd) {
                val pr = when (p) {
                    safeAnchor -> org.libtorrent4j.Priority.TOP_PRIORITY
                    safeAnchor + 1 -> org.libtorrent4j.Priority.SIX
                    in (safeAnchor + 2)..(safeAnchor + 4) -> org.libtorrent4j.Priority.FIVE
                    else -> org.libtorrent4j.Priority.THREE
                }
                try {
                    active.handle.piecePriority(p, pr)
                    if (p == safeAnchor) {
                        // A zero deadline asks libtorrent to fetch the anchor piece as soon as
                        // possible.
                        active.handle.setPieceDeadline(p, 0)
                    }
                } catch (_: Throwable) {}
            }
        }
        // The new bounds are stored even if some libtorrent calls above threw, since those errors
        // are swallowed.
        active.windowStart = safeAnchor
        active.windowEnd = newEnd
    }

    /**
     * Picks the video file index in [ti].
     */
    internal fun pickVideoFile(
        ti: TorrentInfo,
        requestedIdx: Int?,
        episodeNum: Int?,
    ): Int {
        // Returns -1 for a torrent with no files. Otherwise the names and sizes are copied into a
        // plain list for pickVideoFileIndex, with no season number passed.
        val fs = ti.files()
        val n = fs.numFiles()
        if (n <= 0) return -1
        val snapshot: List<Pair<String, Long>> = (0 until n).map { i ->
            fs.fileName(i) to fs.fileSize(i)
        }
        return pickVideoFileIndex(snapshot, requestedIdx, episodeNum)
    }

    /**
     * Returns the file index that should back the stream:
     *   1. [requestedIdx], if it is valid and has a video extension.
     *   2. Otherwise collect files with video extensions, larger than 15 MiB and not named like
     *      samples or extras (NCOP / NCED / PV / preview / trailer / bonus / special).
     *   3. If an episode number is given and several candidates remain, prefer files whose names
     *      match that episode (and season, if given).
     *   4. Score: mp4 bonus + file size; on a tie the first wins.
     */
    internal fun pickVideoFileIndex(
        files: List<Pair<String, Long>>,
        requestedIdx: Int?,
        episodeNum: Int?,
        seasonNum: Int? = null,
    ): Int {
        // No files gives -1.
        if (files.isEmpty()) return -1
        val videoExts = setOf("mp4", "mkv", "avi", "mov", "webm", "m4v")
        // A valid requested index with a video extension is returned as is, with none of the size
        // or sample checks below.
        if (requestedIdx != null && requestedIdx in files.indices) {
            val ext = files[requestedIdx].first
                .substringAfterLast('.', "")
                .lowercase()
            if (ext in videoExts) return requestedIdx
        }
        val candidates = files.mapIndexedNotNull { i, (name, size) ->
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext !in videoExts) return@mapIndexedNotNull null
            // Files of 15 MiB or less are never candidates, so a 15 MiB file is excluded.
            if (size <= 15 * 1024 * 1024) return@mapIndexedNotNull null
            val lower = name.lowercase()
            val isSampleOrJunk =
                "sample" in lower ||
                    lower.contains(Regex("""\b(?:ncop|nced|pv|preview|trailer|bonus|special)\b""", RegexOption.IGNORE_CASE))
            if (isSampleOrJunk) return@mapIndexedNotNull null
            Triple(i, name, size)
        }
        // The fallback ignores the extension, so it can return a non-video file. On equal sizes
        // maxByOrNull keeps the earliest index.
        if (candidates.isEmpty()) {
            // No candidate: fall back to the largest file.
            return files.indices.maxByOrNull { files[it].second } ?: -1
        }
        // Episode matching applies only when more than one candidate remains. A single candidate
        // is returned as is below.
        if (episodeNum != null && candidates.size > 1) {
            val paddedEp = episodeNum.toString().padStart(2, '0')
            // Season tag that lets a bare episode token through in names that also carry S##E.
            val seasonTag = seasonNum?.let { s ->
                val pad = s.toString().padStart(2, '0')
                // Matches, for season 1, "s1", "s01" or "season 1".
                Regex("""\bs0?${s}|s$pad|season\s*$s\b""", RegexOption.IGNORE_CASE)
            }
            val patterns = buildList {
                if (seasonNum != null) {
                    val sPad = seasonNum.toString().padStart(2, '0')
                    // With a season given, S/E tags such as S1E3 or S01E03 and forms such as 1x03
                    // count. The (?!\d) lookahead stops episode 1 from matching E10.
                    add(Regex("[sS]0?$seasonNum[eE]0?$episodeNum(?!\\d)|[sS]$sPad[eE]$paddedEp(?!\\d)|(?<!\\d)${seasonNum}x$paddedEp(?!\\d)"))
                } else {
                    // With no season given, any season counts as long as the episode number
                    // follows the E.
                    add(Regex("[sS]\\d{1,2}[eE]0?$episodeNum(?!\\d)"))
                }
                // Bare episode token.
                add(
                    Regex(
                        "(?:^|[\\s._\\-\\[\\(])(?:e|ep|episode)?\\s*0?${episodeNum}(?=$|[\\s._\\-\\]\\)v])",
                        RegexOption.IGNORE_CASE,
                    ),
                )
            }
            // The bare token alone is rejected when a season is given and the name carries an S##E
            // tag without that season.
            val matched = candidates.filter { (_, name, _) ->
                patterns[0].containsMatchIn(name) ||
                    (patterns[1].containsMatchIn(name) &&
                        (seasonTag == null ||
                            !Regex("""\bS\d{1,2}E""", RegexOption.IGNORE_CASE).containsMatchIn(name) ||
                            seasonTag.containsMatchIn(name)))
            }
            if (matched.isNotEmpty()) {
                // A 10^12-byte bonus makes any mp4 beat any non-mp4 smaller than that, and size
                // breaks ties within a type. Example: ep02.mp4 at 300 MB beats a 700 MB mkv of the
                // same episode.
                val bestInEp = matched.maxBy { (_, name, size) ->
                    val ext = name.substringAfterLast('.', "").lowercase()
                    (if (ext == "mp4") 1_000_000_000_000L else 0L) + size
                }
                return bestInEp.first
            }
        }
        // If no candidate matched the episode, scoring falls back to every candidate. maxBy
        // returns the first element that has the highest score.
        val best = candidates.maxBy { (_, name, size) ->
            val ext = name.substringAfterLast('.', "").lowercase()
            (if (ext == "mp4") 1_000_000_000_000L else 0L) + size
        }
        return best.first
    }

    /**
     * Volatile so that a flag set in startForegroundNotif is seen by stopAllLocked on another
     * thread.
     */
    @Volatile private var fgServiceStarted: Boolean = false

    internal fun shaOrNull(cleanHash: String): Sha1Hash? {
        // Only a 40-digit hex string is parsed. A parse failure also gives null instead of
        // throwing.
        return if (cleanHash.matches(Regex("^[a-fA-F0-9]{40}$"))) {
            runCatching { Sha1Hash.parseHex(cleanHash) }.getOrNull()
        } else null
    }

    /**
     * Incremented by [stopAll] so in-flight [prepareStream] calls can tell they are stale.
     */
    internal val prepSeq = AtomicLong(0)

    /**
     * The [prepareStream] call in progress and its info hash; [stopAll] completes it with null.
     */
    internal var inflightHash: String? = null
    /**
     * Completed with null by stopAll, so anyone awaiting it gets null instead of waiting on a
     * torrent that was torn down.
     */
    internal var inflightDeferred: CompletableDeferred<ActiveTorrentFile?>? = null

    /**
     * True only when current's handle is valid and has either received more than 32 KiB of payload
     * or is receiving more than 8 KiB/s.
     */
    fun hasActiveDownload(): Boolean {
        val a = current ?: return false
        return try {
            val s = a.handle.status()
            // Any libtorrent exception reads as not active.
            a.handle.isValid && (s.totalPayloadDownload() > 32_768 || s.downloadPayloadRate() > 8_192)
        } catch (_: Throwable) { false }
    }

    /** True when the current torrent has peers or is downloading payload. */
    fun hasActiveSwarm(): Boolean {
        val a = current ?: return false
        return try {
            val s = a.handle.status()
            // Peers alone count, even before any payload arrives.
            a.handle.isValid && (s.numPeers() > 0 || hasActiveDownload())
        } catch (_: Throwable) { false }
    }

    /**
     * Empty when there is no current torrent or the status call fails. The rate uses integer
     * division, so 5000 B/s shows as 4 KB/s.
     */
    val statusTelemetry: String get() {
        val a = current ?: return ""
        return try {
            val s = a.handle.status()
            val peers = s.numPeers()
            val seeds = s.numSeeds()
            val rate = s.downloadRate() / 1024
            "$peers peers ($seeds seeds) • $rate KB/s"
        } catch (_: Throwable) { "" }
    }

    /**
     * The sequence is bumped before taking the lock, so preparation running under the lock can
     * already see that it is stale.
     */
    suspend fun stopAll() = withContext(Dispatchers.IO) {
        // Bump the sequence so in-flight prepareStream calls see they are stale.
        prepSeq.incrementAndGet()
        mutex.withLock {
            // Completing with null releases any waiters before the handle is torn down.
            inflightDeferred?.complete(null)
            inflightDeferred = null
            inflightHash = null
            // The teardown runs inside the same lock.
            stopAllLocked()
        }
    }

    /**
     * Callers must hold mutex, as stopAll does.
     */
    internal fun stopAllLocked() {
        // Remove the current handle from the session.
        current?.let {
            try {
                // Removal from the session happens only for a valid handle, and errors are
                // swallowed, so current is always cleared.
                if (it.handle.isValid) session?.remove(it.handle)
            } catch (_: Throwable) {}
        }
        current = null
        // The service is stopped only if this engine started it. The flag is cleared first, so a
        // second stop is a no-op.
        if (fgServiceStarted) {
            fgServiceStarted = false
            try { context.stopService(Intent(context, TorrentForegroundService::class.java)) } catch (_: Throwable) {}
        }
        // Delete all downloaded data under the save directory.
        try {
            // Deletes every entry under saveRoot, not just the current torrent's files. The
            // directory itself stays.
            saveRoot.listFiles()?.forEach { it.deleteRecursively() }
        } catch (_: Throwable) {}
    }

    /**
     * Read by the status helpers and cleared by stopAllLocked. Null means nothing is playing.
     */
    internal var current: ActiveTorrentFile? = null

    internal fun startForegroundNotif(title: String) {
        try {
            val intent = Intent(context, TorrentForegroundService::class.java).apply {
                putExtra("title", title)
            }
            // Android 8.0 and later require startForegroundService to run the service in the
            // foreground. Older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
            // Set only when the start call did not throw, which lets stopAllLocked know it has a
            // service to stop.
            fgServiceStarted = true
        } catch (_: Throwable) {}
    }
}
