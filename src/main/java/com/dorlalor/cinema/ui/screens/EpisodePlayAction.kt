/*
 * Click action for one episode that starts playback of the source item at the details' current
 * season and this episode's number.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem

internal class EpisodePlayAction(
    private val ep: EpisodeItem,
    private val onPlay: (MediaItem, Int, Int, MediaDetails) -> Unit,
    private val src: MediaItem,
    private val det: MediaDetails
) : () -> Unit {

    override fun invoke() {
        // Unreleased episodes make the click do nothing.
        if (ep.released) {
            onPlay(src, det.currentSeason, ep.episodeNumber, det)
        }
    }
}
