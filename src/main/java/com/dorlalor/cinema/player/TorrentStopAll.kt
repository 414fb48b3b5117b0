/*
 * Stops all torrent engine work unless a newer P2P switch has changed the sequence; engine
 * failures are ignored.
 */
package com.dorlalor.cinema.player

class TorrentStopAll(
    private val stopGen: Long,
    private val controller: EnigmaPlayerController,
) {
    suspend operator fun invoke() {
        if (stopGen != controller.p2pSwitchSeq) return
        runCatching { controller.services.torrentEngine.stopAll() }
    }
}
