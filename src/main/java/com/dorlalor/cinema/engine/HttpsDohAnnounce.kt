/*
 * Declares one internal suspend extension that builds a tracker announce query and passes it to
 * launchHttpsDohAnnounce inside a child scope.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.network.EnigmaHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.libtorrent4j.TorrentHandle
import java.util.Locale
import kotlin.random.Random
import kotlin.ranges.random

// Tracker announce over HTTPS through the engine's shared EnigmaHttpClient.
// Builds the standard announce query (percent-encoded info hash, random
// qBittorrent-style peer id) and hands it to the announce step.
// Any failure is swallowed.
internal suspend fun CoroutineScope.httpsDohAnnounce(
    infoHashHex: String,
    handle: TorrentHandle,
    client: EnigmaHttpClient,
) {
    try {
        // Only complete hex pairs are encoded; a trailing odd character is dropped.
        val infoHash = infoHashHex.lowercase(Locale.ROOT).chunked(2).filter { it.length == 2 }.joinToString("") {
            "%" + it[0] + it[1]
        }
        // The range keeps the random suffix at exactly twelve digits, so the peer id is always 8 +
        // 12 = 20 characters.
        val peerId = "-qB4650-" + (100_000_000_000L..999_999_999_999L).random(Random)
        val query = "?info_hash=$infoHash&peer_id=$peerId&port=6881&uploaded=0&downloaded=0&left=104857600&compact=1&numwant=50"
        // A new empty set is made on each call, so nothing recorded here carries over to later
        // announces.
        val injected = LinkedHashSet<Pair<String, Int>>()
        // coroutineScope returns only after any coroutines launched inside it finish, and rethrows
        // their failure into the surrounding catch.
        coroutineScope {
            launchHttpsDohAnnounce(handle, injected, client, query)
        }
    } catch (e: Throwable) {
    }
}
