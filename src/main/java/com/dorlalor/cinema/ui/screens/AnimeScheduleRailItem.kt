/*
 * Renders one poster card in a lazy schedule row. invoke reads the entry at the given index, picks
 * its status text and passes its media to MediaPosterCard with both callbacks bound to that entry.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.dorlalor.cinema.core.model.AnimeScheduleItem
import com.dorlalor.cinema.ui.components.MediaPosterCard

internal class AnimeScheduleRailItem(
    private val items: List<AnimeScheduleItem>,
    private val favKeys: Set<String>,
    private val onItemClick: (AnimeScheduleItem) -> Unit,
    private val onToggleFavorite: (AnimeScheduleItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Stream readiness is checked first, so an entry that is both ready and aired gets the
        // first label; statusLabel shows only when neither flag is set.
        val status = when {
            item.isStreamReady -> "Sudah Tayang"
            item.isAired -> "Proses Rilis"
            else -> item.statusLabel
        }
        // favKeys must hold keys as media type, underscore, media id for the favorite check to
        // match.
        MediaPosterCard(
            item = item.media,
            isFavorite = favKeys.contains("${item.media.type}_${item.media.id}"),
            width = 128.dp,
            onClick = { onItemClick(item) },
            onToggleFavorite = { onToggleFavorite(item) },
            eyebrow = "EP ${item.episode}",
            subtitle = "${item.airingTimeWib} • $status"
        )
    }
}
