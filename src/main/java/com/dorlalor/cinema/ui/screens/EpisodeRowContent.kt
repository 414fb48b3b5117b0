/*
 * Renders one episode row by index, building its play action and handing both to EpisodeRowCard
 * with the shared backdrop.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem

internal class EpisodeRowContent(
    private val items: List<EpisodeItem>,
    private val backdrop: String,
    private val onPlay: (MediaItem, Int, Int, MediaDetails) -> Unit,
    private val src: MediaItem,
    private val det: MediaDetails
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val ep = items[i]
        // Keyed on all four inputs, the action object is reused across recompositions and rebuilt
        // only when the episode, callback, source or details change.
        val onPlayClick = remember(ep, onPlay, src, det) { EpisodePlayAction(ep, onPlay, src, det) }

        EpisodeRowCard(
            ep,
            backdrop,
            onPlayClick
        )
    }
}
