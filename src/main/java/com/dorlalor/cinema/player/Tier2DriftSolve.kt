/*
 * Re-solves live ring alignment on the already baked cues, keeping the state's current manual
 * subtitle offset instead of resetting it.
 */
package com.dorlalor.cinema.player

class Tier2DriftSolve(
    private val controller: EnigmaPlayerController,
    private val ring: List<LiveAcousticSample>,
    private val st: PlayerUiState,
) {
    suspend operator fun invoke() = controller.services.acousticSync.solveLiveRingAlignment(
        rawCues = controller.bakedSubtitleCues,
        ring = ring,
        appliedSyncOffset = st.subtitleSyncOffsetSec,
    )
}
