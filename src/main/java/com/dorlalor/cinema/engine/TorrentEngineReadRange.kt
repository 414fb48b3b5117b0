/*
 * Reads a byte range of one file inside an active torrent, suspending until the pieces that cover
 * it are downloaded and on disk. It maps the file-relative offset to absolute piece indices and
 * raises their priority, either directly or through updateRollingPieceWindow. It then polls
 * havePiece every 100 ms, stretching a soft deadline while payload keeps arriving and bailing out
 * on timeout, stall, abort or a change of the engine's current torrent. Once the pieces are
 * present it flushes the cache when needed, waits briefly for the disk file to grow and reads the
 * bytes with RandomAccessFile; null means failure.
 */
package com.dorlalor.cinema.engine

import android.util.Log
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.libtorrent4j.Priority
import org.libtorrent4j.TorrentStatus
import kotlin.math.max
import kotlin.math.min

internal suspend fun TorrentEngine.awaitAndReadRange(
    offsetByte: Long,
    active: ActiveTorrentFile,
    length: Int,
    timeoutMs: Long,
    shouldAbort: () -> Boolean,
): ByteArray? {
    return try {
        // An offset at or past the end yields an empty array rather than null, so callers can tell
        // end of file from a failed read.
        if (offsetByte >= active.fileSize) return ByteArray(0)
        if (length <= 0) return ByteArray(0)

        // Clamps the read to the file's tail, e.g. fileSize 1000, offset 900 and length 256 give
        // 100 bytes.
        val available = min(length.toLong(), active.fileSize - offsetByte).toInt()
        val absoluteStart = active.fileOffset + offsetByte
        val absoluteEnd = absoluteStart + available - 1

        // Example: pieceLength 262144 and absoluteStart 600000 give piece 2; coerceIn keeps both
        // indices inside this file's firstPiece..lastPiece.
        val startPiece = ((absoluteStart / active.pieceLength).toInt())
            .coerceIn(active.firstPiece, active.lastPiece)
        val endPiece = ((absoluteEnd / active.pieceLength).toInt())
            .coerceIn(active.firstPiece, active.lastPiece)

        // Reads past 80% of the file while the window still sits within 8 pieces of the first
        // piece get direct top priority, and updateRollingPieceWindow is not called for them.
        val nearEnd = offsetByte > (active.fileSize * 80 / 100) && active.windowStart <= (active.firstPiece + 8)
        if (nearEnd) {
            for (piece in startPiece..endPiece) {
                runCatching {
                    active.handle.piecePriority(piece, Priority.TOP_PRIORITY)
                    active.handle.setPieceDeadline(piece, 0)
                }
            }
        } else {
            updateRollingPieceWindow(active, startPiece)
        }

        val readStartAt = System.currentTimeMillis()

        var lastPayloadProgressAt = readStartAt
        var lastPayloadBytes = runCatching { active.handle.status().totalPayloadDownload() }.getOrDefault(0L)
        val baseDeadline = readStartAt + timeoutMs
        // Every later deadline extension is capped here, at the larger of timeoutMs and 95 s after
        // the read began.
        val absoluteHardDeadline = readStartAt + maxOf(timeoutMs, 95_000L)
        var pieceDeadline = baseDeadline
        var lastDiagnosticsAt = readStartAt

        fun prioritize(piece: Int) {
            runCatching {
                active.handle.piecePriority(piece, Priority.TOP_PRIORITY)
                active.handle.setPieceDeadline(piece, 0)
            }
        }

        for (piece in startPiece..endPiece) {
            prioritize(piece)
            while (!active.handle.havePiece(piece)) {
                val now = System.currentTimeMillis()
                // Checked on every poll, so a reader of a replaced or invalidated torrent returns
                // null instead of waiting out its deadline.
                if (shouldAbort() || !active.handle.isValid() || current?.infoHash != active.infoHash) {
                    return null
                }

                val st = runCatching { active.handle.status() }.getOrNull()
                val currentBytes = st?.totalPayloadDownload() ?: 0L
                // At least 16 KB of new payload since the last poll pushes the deadline to no less
                // than 18 s from now. With no new bytes, a payload rate of at least 4 KB/s still
                // grants 12 s. Example: timeoutMs 20000 and a 20 KB jump at 15 s move the deadline
                // to 33 s.
                if (currentBytes > lastPayloadBytes) {
                    val delta = currentBytes - lastPayloadBytes
                    lastPayloadBytes = currentBytes
                    lastPayloadProgressAt = now
                    if (delta >= 16 * 1024L) {
                        pieceDeadline = min(absoluteHardDeadline, max(pieceDeadline, now + 18_000L))
                    }
                } else {
                    val payloadRate = st?.downloadPayloadRate() ?: 0
                    if (payloadRate >= 4_096) {
                        pieceDeadline = min(absoluteHardDeadline, max(pieceDeadline, now + 12_000L))
                    }
                }

                // Limits the wait diagnostics to one log line per 3 s.
                if (now - lastDiagnosticsAt >= 3_000L) {
                    val pieceKb = active.pieceLength / 1024
                    val peers = st?.numPeers() ?: -1
                    val seeds = st?.numSeeds() ?: -1
                    val rateKb = (st?.downloadRate() ?: 0) / 1024
                    val payloadKb = currentBytes / 1024
                    Log.i(
                        "EnigmaTorrent",
                        "wait piece=$piece ($pieceKb" + "KB) peers=$peers seeds=$seeds " +
                            "rate=${rateKb}KB/s dl=${payloadKb}KB state=${st?.state()}",
                    )
                    lastDiagnosticsAt = now
                }
                if (now > pieceDeadline) {
                    Log.w(
                        "EnigmaTorrent",
                        "Timeout (${now - readStartAt}ms) waiting piece=$piece hash=${active.infoHash} peers=${st?.numPeers()} dl=${currentBytes / 1024}KB",
                    )
                    return null
                }
                // Early bail-out for dead/choked swarms: nothing downloaded at all
                // and no payload rate after 18 s (30 s when peers are connected).
                val payloadedNow = currentBytes
                val dlRate = st?.downloadPayloadRate() ?: 0
                val peersNow = st?.numPeers() ?: 0
                val deadSwarmAfter = if (peersNow > 0) 30_000L else TorrentEngine.DEAD_SWARM_BAILOUT_MS
                // Zero payload since the start counts only once libtorrent status is readable;
                // connected peers allow a longer 30 s grace than the 18 s without peers.
                if (
                    now - readStartAt >= deadSwarmAfter &&
                    st != null &&
                    payloadedNow == 0L &&
                    dlRate == 0
                ) {
                    Log.w(
                        "EnigmaTorrent",
                        "Bailing out dead/choked swarm (${active.infoHash}): peers=$peersNow dl=0KB after ${deadSwarmAfter}ms",
                    )
                    return null
                }
                // Bail out also when no payload progress was seen for 22 s
                // and the current payload rate is below 2 KB/s.
                if (
                    now - lastPayloadProgressAt >= TorrentEngine.STALLED_PIECE_BAILOUT_MS &&
                    st != null &&
                    dlRate < 2_048
                ) {
                    Log.w(
                        "EnigmaTorrent",
                        "Bailing out stalled swarm (${active.infoHash}): no payload progress for 22s",
                    )
                    return null
                }
                delay(100)
            }
        }

        // Skips flushCache when this read reaches no piece beyond the furthest already flushed and
        // the file already holds the requested bytes.
        if (endPiece > active.lastFlushedPiece || !active.diskFile.exists() || active.diskFile.length() < offsetByte + available) {
            runCatching { active.handle.flushCache() }
            active.lastFlushedPiece = maxOf(active.lastFlushedPiece, endPiece)
        }

        val flushDeadline = System.currentTimeMillis() + 3_000L
        // Waits at most 3 s in 60 ms steps; a file that is still short is read anyway and may give
        // fewer bytes.
        while ((!active.diskFile.exists() || active.diskFile.length() < offsetByte + available) && System.currentTimeMillis() < flushDeadline) {
            if (shouldAbort() || !active.handle.isValid()) return null
            if (current?.infoHash != active.infoHash) return null
            delay(60)
        }

        if (!active.diskFile.exists()) return null

        val out = ByteArray(available)
        RandomAccessFile(active.diskFile, "r").use { raf ->
            raf.seek(offsetByte)
            var total = 0
            while (total < available) {
                // A negative count means end of file, which ends the loop with a partial buffer.
                val n = raf.read(out, total, available - total)
                if (n < 0) break
                total += n
            }
            // Zero bytes read is a failure, while a partial read returns a trimmed copy.
            if (total <= 0) return null
            if (total < available) {
                return out.copyOf(total)
            }
        }

        out
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine stops; every other error becomes null.
        throw e
    } catch (_: Throwable) {
        null
    }
}
