/*
 * Launches one IO coroutine per centre time in the caller's scope, each decoding a window from the
 * parsed playlist with the given headers, then waits for all of them.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.subtitle.AcousticSyncEngine.ParsedHls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Decodes HLS acoustic windows at [centers] in parallel (bounded by [decodeGate]).
 *
 * Windows that fail to decode are dropped; the rest are returned sorted by start time.
 */
internal suspend fun AcousticSyncEngine.decodeHlsWindowsAt(
    scope: CoroutineScope,
    centers: List<Double>,
    decodeGate: Semaphore,
    hls: ParsedHls,
    headers: Map<String, String>,
): List<AcousticWindow> {
    return centers
        .map { cSec ->
            scope.async(Dispatchers.IO) {
                // Every coroutine starts at once, but only as many as the semaphore has permits
                // decode; the rest suspend here.
                decodeGate.withPermit {
                    // Turning exceptions into null keeps one failed segment from making awaitAll
                    // throw.
                    runCatching {
                        decodeHlsSegmentWindow(
                            hls,
                            cSec,
                            headers,
                        )
                    }.getOrNull()
                }
            }
        }
        .awaitAll()
        .filterNotNull()
        .sortedBy { it.start }
}
