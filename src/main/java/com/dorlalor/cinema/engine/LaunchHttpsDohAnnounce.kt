/*
 * Announces to every DoH HTTPS tracker in its own coroutine, parses compact peers from each 200
 * reply and asks the handle to connect to peers not yet injected; every failure is dropped
 * silently.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.network.EnigmaHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.libtorrent4j.TcpEndpoint
import org.libtorrent4j.TorrentHandle

/** HTTPS/DoH HTTP trackers (qBittorrent UA), parallel; best-effort peer injection. */
internal fun CoroutineScope.launchHttpsDohAnnounce(
    handle: TorrentHandle,
    injected: LinkedHashSet<Pair<String, Int>>,
    client: EnigmaHttpClient,
    qs: String,
) {
    TorrentEngine.DOH_HTTPS_TRACKERS.forEach { tr ->
        launch {
            val resp =
                runCatching {
                    client.smartRequest(
                        url = tr + qs,
                        headers = mapOf("User-Agent" to "qBittorrent/4.6.5"),
                        timeoutMs = 2800L,
                        maxBytes = 256 * 1024,
                        maxTries = 1,
                    )
                }.getOrNull() ?: return@launch
            if (resp.status != 200) return@launch
            if (!handle.isValid) return@launch
            TorrentEngine.parseCompactPeersFromBencode(resp.body).forEach { peer ->
                val added = synchronized(injected) { injected.add(peer) }
                // Validity is checked again per peer because the handle can become invalid while a
                // reply is processed.
                if (added && handle.isValid) {
                    try {
                        handle.swig().connect_peer(TcpEndpoint(peer.first, peer.second).swig())
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }
}
