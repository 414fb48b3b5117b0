/*
 * Reconfigures the audio DSP on every preferences emission, then handles at most one other change.
 * A buffer-mode change rebuilds the player and restarts the open stream. Otherwise, a
 * quality-preference change reapplies quality constraints.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.EnigmaPrefs
import kotlinx.coroutines.flow.FlowCollector

internal class PrefsCollector(private val controller: EnigmaPlayerController) : FlowCollector<EnigmaPrefs> {
    override suspend fun emit(value: EnigmaPrefs) {
        controller.audioProcessor.configureDsp(value.audioProfile, value.audioNorm, value.audioBoost)
        if (value.bufferMode != controller.currentBufferMode) {
            controller.currentBufferMode = value.bufferMode
            val currentState = controller._state.value
            // Captured before buildExoPlayer is called; a null player counts as position 0.
            val resumePositionMs = controller.player?.currentPosition ?: 0L
            controller.buildExoPlayer()
            if (currentState.isOpen && currentState.streams.isNotEmpty()) {
                // Only positions of at least 3 s are resumed, for example 12,400 ms becomes
                // pendingResumeSec 12.
                if (resumePositionMs >= 3_000L) {
                    controller.pendingResumeSec = resumePositionMs / 1000L
                    controller.resumeApplied = false
                }
                controller.playServerAt(currentState.activeStreamIndex)
            }
        } else if (value.qualityPref != controller.lastQualityPref) {
            // A new preference discards any manual track pick, and "auto" is recorded as a
            // deliberate auto-quality choice.
            controller.manualAutoQualitySelected = value.qualityPref == "auto"
            controller.manualQualityOverride = false
            controller.manualSelectedTrackId = null
            controller.lastQualityPref = value.qualityPref
            controller.applyQualityConstraints(value.qualityPref)
        }
    }
}
