/*
 * Rebuilds the player and replays the server index captured at construction, but only while the
 * player state is still open.
 */
package com.dorlalor.cinema.player

internal class PlayerErrorRetry(private val controller: EnigmaPlayerController, private val curIdx: Int) {
    fun retry() {
        if (controller._state.value.isOpen) {
            controller.buildExoPlayer()
            controller.playServerAt(curIdx)
        }
    }
}
