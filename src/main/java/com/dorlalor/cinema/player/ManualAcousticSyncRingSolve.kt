/*
 * Aligns the given raw cues against the given ring samples through the acoustic sync service,
 * starting from a zero manual offset.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.SubtitleCue

class ManualAcousticSyncRingSolve(
    private val controller: EnigmaPlayerController,
    private val raw: List<SubtitleCue>,
    private val ring: List<LiveAcousticSample>,
) {
    suspend operator fun invoke() = controller.services.acousticSync.solveLiveRingAlignment(
        rawCues = raw,
        ring = ring,
        appliedSyncOffset = 0.0,
    )
}
