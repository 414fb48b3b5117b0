/*
 * Runs after a switch to another server to bring soft subtitles back in line. With no cues and
 * subtitles not set to "off", it starts a load-and-sync job. With cues present, it marks sync
 * verified when the active track's provider matches the new candidate, and otherwise starts a fast
 * background acoustic check.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.AcousticSyncState
import com.dorlalor.cinema.core.model.StreamCandidate
import kotlinx.coroutines.flow.update

class SelectServerSubtitleCheck(
    private val toHardsub: Boolean,
    private val fromHardsub: Boolean,
    private val controller: EnigmaPlayerController,
    private val nextCand: StreamCandidate,
    private val serverSubSeq: Int,
) {
    suspend operator fun invoke() {
        // Hardsubbed video carries its own text, so no soft-subtitle work is done at all.
        if (toHardsub) return
        // Any exception inside is discarded, so a failure here never reaches the caller.
        runCatching {
            if (fromHardsub && controller.services.prefs.prefs.value.subPriority != "off") {
                controller._state.update {
                    it.copy(
                        subtitleEnabled = true,
                    )
                }
            }
            if (controller.rawSubtitleCues.isEmpty() &&
                controller.services.prefs.prefs.value.subPriority != "off"
            ) {
                // A null job and a finished job both count as idle, so a load already in flight is
                // not started twice.
                if (controller.subJob == null || controller.subJob?.isActive != true) {
                    controller.loadSubtitlesAndAutoSync()
                }
            } else if (controller.rawSubtitleCues.isNotEmpty()) {
                if (fromHardsub && controller.services.prefs.prefs.value.subPriority != "off") {
                    controller.updateSubtitleTextForSec((controller.player?.currentPosition ?: 0L) / 1000.0)
                }
                val active = controller._state.value.activeSubtitleTrack
                // A blank candidate provider never matches, a null active track gives false, and
                // the comparison ignores case.
                val isMatchingServer = nextCand.provider.isNotBlank() && active?.provider.equals(nextCand.provider, ignoreCase = true)
                if (isMatchingServer) {
                    controller._state.update {
                        it.copy(
                            acousticState = AcousticSyncState(
                                status = "verified",
                                text = "Sinkron Bawaan Server",
                            )
                        )
                    }
                } else {
                    controller.runBackgroundAcousticCheck(nextCand, controller.rawSubtitleCues, serverSubSeq, fastCheck = true)
                }
            }
        }
    }
}
