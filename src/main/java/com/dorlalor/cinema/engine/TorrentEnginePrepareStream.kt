/*
 * Prepares one file of a torrent for streaming and returns it as an ActiveTorrentFile, or null on
 * any failure. Callers are serialized through the engine mutex. A request for the hash already
 * held in current gets that result back at once, and a concurrent request for the same hash awaits
 * the pending CompletableDeferred lane. Each new request takes a fresh prepSeq number under the
 * lock and re-checks it after every suspension, so a newer request makes older ones bail out. The
 * torrent comes from HTTPS-fetched metadata when that is valid and from the magnet otherwise.
 * Every exit completes the lane, so joiners never hang.
 */
package com.dorlalor.cinema.engine

import android.util.Log
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.Priority
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

/**
 * Fetch .torrent + add to session + resolve target file metadata.
 * Uses a single inflight "lane": a repeated request for the same hash awaits the pending one.
 */
internal suspend fun TorrentEngine.prepareActiveFile(
    infoHashHex: String,
    titleLabel: String,
    magnet: String,
    requestedIdx: Int?,
    episodeNum: Int? = null
): ActiveTorrentFile? {
    // Normalizing case makes "ABC…" and "abc…" match both current and inflightHash.
    val hash = infoHashHex.trim().lowercase(Locale.ROOT)

    // lane is set only when joining another call's pending work; laneDef is the deferred this call
    // must complete when it owns the work.
    var lane: CompletableDeferred<ActiveTorrentFile?>? = null
    val laneDef: CompletableDeferred<ActiveTorrentFile?>
    val seq: Long
    mutex.withLock {
        current?.let { active ->
            if (active.infoHash == hash && active.handle.isValid) {
                // Returning from inside withLock releases the mutex, and the lane is left
                // untouched.
                return active
            }
        }
        val inflight = inflightDeferred
        // Only an uncompleted deferred can be joined; a completed one for the same hash starts a
        // fresh attempt.
        if (inflightHash == hash && inflight != null && !inflight.isCompleted) {
            lane = inflight
            // The joining path returns at the lane await before seq or laneDef are read; these
            // assignments only satisfy definite assignment.
            seq = prepSeq.get()
            laneDef = inflight
            return@withLock
        }
        // New request supersedes old one: unblock any waiter on the old lane.
        seq = prepSeq.incrementAndGet()
        // Completing the old deferred with null wakes its joiners, and the increment above makes
        // the old owner's later seq checks fail, so it stops on its own.
        inflight?.complete(null)
        stopAllLocked()
        val newLane = CompletableDeferred<ActiveTorrentFile?>()
        inflightHash = hash
        inflightDeferred = newLane
        laneDef = newLane
    }
    // The await happens outside the lock so the owning call can still take the mutex.
    lane?.let { return it.await() }

    try {
        val sm = ensureSession() ?: run {
            laneDef.complete(null)
            return null
        }
        // For example, if this call holds seq 5 and another request raises prepSeq to 6 during
        // ensureSession, this call returns null here.
        if (seq != prepSeq.get()) {
            laneDef.complete(null)
            return null
        }
        startForegroundNotif(titleLabel)
        // A blank hash maps to the directory "cur".
        val cacheDir = File(saveRoot, hash.ifBlank { "cur" }).apply { mkdirs() }
        val trackers = TorrentEngine.extractTrackersFromMagnet(magnet)
        val flags = TorrentFlags.SEQUENTIAL_DOWNLOAD.or_(TorrentFlags.AUTO_MANAGED)

        val fetched = fetchTorrentInfoFromHttps(hash)
        if (seq != prepSeq.get()) {
            laneDef.complete(null)
            return null
        }
        var th: TorrentHandle? = null
        var ti: TorrentInfo? = fetched
        // A null or invalid fetch falls through to the magnet branch.
        if (fetched != null && fetched.isValid) {
            val pick = pickVideoFile(fetched, requestedIdx, episodeNum)
            if (pick < 0) {
                mutex.withLock { if (seq == prepSeq.get()) stopAllLocked() }
                laneDef.complete(null)
                return null
            }
            val n = fetched.files().numFiles()
            // With 3 files and pick 1 the priorities are IGNORE, DEFAULT, IGNORE.
            val prios = Array(n) { idx ->
                if (idx == pick) Priority.DEFAULT else Priority.IGNORE
            }
            mutex.withLock {
                if (seq != prepSeq.get()) {
                    laneDef.complete(null)
                    return null
                }
                // The seq check and the add share one lock hold, so a superseding request cannot
                // run stopAllLocked between them.
                sm.download(fetched, cacheDir, null, prios, null, flags)
            }
            val infoHash = runCatching { fetched.infoHash() }
                .getOrElse { runCatching { Sha1Hash.parseHex(hash) }.getOrNull() }
            if (infoHash != null) {
                // Wait briefly for the session to register the added torrent.
                for (attempt in 0 until 20) {
                    // 20 tries 100 ms apart bound the wait to about two seconds; if nothing is
                    // found, th stays null and the timeout path below runs.
                    if (seq != prepSeq.get()) break
                    val found = runCatching { sm.find(infoHash) }.getOrNull()
                    if (found != null && found.isValid) {
                        th = found
                        launchHttpsDohAnnounce(found, hash)
                        break
                    }
                    delay(100)
                }
            }
        } else {
            // The magnet branch needs a 40-hex hash because the handle is looked up by the parsed
            // Sha1Hash.
            if (!Regex("^[a-fA-F0-9]{40}$").matches(hash)) {
                laneDef.complete(null)
                return null
            }
            val infoHash = runCatching { Sha1Hash.parseHex(hash) }.getOrNull()
            mutex.withLock {
                if (seq != prepSeq.get()) {
                    laneDef.complete(null)
                    return null
                }
                sm.download(magnet, cacheDir, flags)
            }

            // Poll for metadata from the magnet; announce once as soon as the handle shows up.
            val deadline = System.currentTimeMillis() + TorrentEngine.MAGNET_META_TIMEOUT_MS
            var announced = false
            // Trackers and announces fire once, when the handle first appears; the loop keeps
            // polling every 150 ms until metadata is valid or 20 s pass.
            while (System.currentTimeMillis() < deadline) {
                if (seq != prepSeq.get()) break
                val found = if (infoHash != null) runCatching { sm.find(infoHash) }.getOrNull() else null
                if (found != null && found.isValid) {
                    if (!announced) {
                        for (trackerUrl in trackers) {
                            runCatching { found.addTracker(AnnounceEntry(trackerUrl)) }
                        }
                        runCatching {
                            found.forceReannounce()
                            found.forceDHTAnnounce()
                        }
                        launchHttpsDohAnnounce(found, hash)
                        announced = true
                    }
                    val meta = runCatching { found.torrentFile() }.getOrNull()
                    if (meta != null && meta.isValid) {
                        th = found
                        ti = meta
                        break
                    }
                }
                delay(150)
            }
        }

        val handle = th
        val torrent = ti
        // Both branches meet here, and the file is picked again from whichever metadata was
        // obtained.
        if (handle != null && handle.isValid && torrent != null && torrent.isValid && seq == prepSeq.get()) {
            val pick = pickVideoFile(torrent, requestedIdx, episodeNum)
            if (pick < 0) {
                mutex.withLock { if (seq == prepSeq.get()) stopAllLocked() }
                laneDef.complete(null)
                return null
            }

            val fs = torrent.files()
            val n = fs.numFiles()
            val prios = Array(n) { idx ->
                if (idx == pick) Priority.DEFAULT else Priority.IGNORE
            }
            val relPath = fs.filePath(pick)
            val videoFile = File(cacheDir, relPath)
            val videoSize = fs.fileSize(pick)
            val fileOffset = fs.fileOffset(pick)
            // The floor keeps pieceLen at least 16 KiB, so a reported 8192 becomes 16384.
            val pieceLen = maxOf(16 * 1024, torrent.pieceLength())
            val startP = fs.pieceIndexAtFile(pick)
            val endP = fs.lastPieceIndexAtFile(pick)

            val active = mutex.withLock {
                // A superseded request or invalid handle yields null, which then completes the
                // lane and is returned.
                if (seq != prepSeq.get() || !handle.isValid) return@withLock null
                // If any handle call throws, the window falls back to startP through min(endP,
                // startP + maxWindowAheadPieces(pieceLen, true)).
                val (windowStart, windowEnd) = runCatching {
                    handle.apply {
                        setFlags(flags)
                        prioritizeFiles(prios)
                        val entries = trackers.map { trackerUrl ->
                            AnnounceEntry(trackerUrl).apply { tier(0) }
                        }
                        // If replacing the tracker list fails, each tracker is added on its own,
                        // and each failure is ignored.
                        runCatching { replaceTrackers(entries) }.onFailure {
                            trackers.forEach { trackerUrl ->
                                runCatching {
                                    val ann = AnnounceEntry(trackerUrl).apply { tier(0) }
                                    addTracker(ann)
                                }
                            }
                        }
                        // Re-announce immediately after adding magnet trackers.
                        forceReannounce(0, -1, TorrentHandle.IGNORE_MIN_INTERVAL)
                        forceDHTAnnounce()
                    }
                    val pieceCount = torrent.numPieces()
                    initPieceWindowMask(handle, pieceCount, startP, endP, pieceLen)
                }.getOrNull() ?: (startP to minOf(endP, startP + maxWindowAheadPieces(pieceLen, true)))
                val active = ActiveTorrentFile(
                    hash,
                    handle,
                    torrent,
                    pick,
                    videoFile,
                    videoSize,
                    fileOffset,
                    pieceLen,
                    startP,
                    endP,
                    windowStart,
                    windowEnd
                )
                // Publishing under the lock lets later calls reuse this result through the current
                // check at the top.
                current = active
                active
            }
            laneDef.complete(active)
            return active
        }

        Log.w("EnigmaTorrent", "Metadata timeout/aborted for $hash")
        // Only the latest request stops everything; a superseded one removes just its own torrent
        // and leaves the newer request's state alone.
        if (seq == prepSeq.get()) {
            mutex.withLock { if (seq == prepSeq.get()) stopAllLocked() }
        } else {
            // Superseded: drop the stale torrent from the session, unless the newest request is
            // for the same hash and now owns it.
            mutex.withLock {
                if (inflightHash != hash) shaOrNull(hash)?.let { sha ->
                    runCatching {
                        sm.find(sha)?.takeIf { it.isValid }?.let { sm.remove(it) }
                    }
                }
            }
        }
        laneDef.complete(null)
        return null
    } catch (e: CancellationException) {
        laneDef.complete(null)
        throw e
    } catch (e: Throwable) {
        // Any other error is logged and turned into a null result.
        Log.w("EnigmaTorrent", "prepareStream failed ($hash): ${e.message}")
        laneDef.complete(null)
        return null
    }
}
