/*
 * Fails over to another server when the stream at the expected index is still buffering after a
 * timeout and has never become ready.
 */
package com.dorlalor.cinema.player

import androidx.media3.common.Player
import kotlinx.coroutines.delay

class InitialBufferingWatchdog(
    private val isP2p: Boolean,
    private val controller: EnigmaPlayerController,
    private val expectedIndex: Int,
) {
    suspend operator fun invoke() {
        // P2P streams get 24 s before the first check, others 15 s.
        delay(if (isP2p) 24000L else 15000L)
        if (isP2p) {
            // Give a still-active swarm up to four extra waits before judging the server
            var extraWaits = 0
            // If all four extra waits are used, a P2P stream gets 24 + 4 × 20 = 104 s in total; a
            // closed player, an index change or readiness ends the waiting early.
            while (extraWaits < 4 &&
                controller._state.value.isOpen &&
                controller._state.value.activeStreamIndex == expectedIndex &&
                !controller.activeServerEverReady &&
                (controller.services.torrentEngine.hasActiveDownload() || controller.services.torrentEngine.hasActiveSwarm())
            ) {
                extraWaits++
                delay(20_000L)
            }
        }
        val stable = controller._state.value
        // Without a player nothing happens.
        val p = controller.player ?: return
        if (stable.isOpen &&
            stable.activeStreamIndex == expectedIndex &&
            !controller.activeServerEverReady &&
            stable.errorBanner == null &&
            p.playbackState == Player.STATE_BUFFERING
        ) {
            controller.attemptServerFailover("Server timeout — mencoba server lain")
        }
    }
}
