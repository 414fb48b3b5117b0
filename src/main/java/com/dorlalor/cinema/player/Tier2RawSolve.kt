/*
 * Solves live ring alignment from the controller's raw cues with a zero manual offset, ignoring
 * any offset already applied.
 */
package com.dorlalor.cinema.player

class Tier2RawSolve(
    private val controller: EnigmaPlayerController,
    private val ring: List<LiveAcousticSample>,
) {
    suspend operator fun invoke() = controller.services.acousticSync.solveLiveRingAlignment(
        rawCues = controller.rawSubtitleCues,
        ring = ring,
        appliedSyncOffset = 0.0,
    )
}
