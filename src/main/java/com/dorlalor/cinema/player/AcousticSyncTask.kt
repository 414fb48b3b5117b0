/*
 * Runs the tier-1 HLS acoustic sync for one stream candidate, passing the sync URL, headers, raw
 * cues, the candidate's rawUrl and anchorSec. It returns the service's result, which may be null.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.subtitle.AcousticSolveResult
import com.dorlalor.cinema.subtitle.runTier1HlsSync

internal class AcousticSyncTask(private val controller: EnigmaPlayerController, private val syncUrl: String, private val syncHdrs: Map<String, String>, private val raw: List<SubtitleCue>, private val srv: StreamCandidate, private val anchorSec: Double) {
    suspend fun run(): AcousticSolveResult? {
        return controller.services.acousticSync.runTier1HlsSync(syncUrl, raw, syncHdrs, true, srv.rawUrl, anchorSec)
    }
}
