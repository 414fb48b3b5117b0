/*
 * Draws one cell of a lazy grid of watch-history entries: a poster card with a row of two tappable
 * text labels under it. The cell takes the entry at the given index and converts it to a MediaItem
 * once. The favorite toggle and the details label get that converted item, while playing and
 * removing get the raw history entry. Favorite state is looked up in a key set that is fixed when
 * the object is built, so a changed set needs a new instance.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.core.model.HistoryItem
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.components.MediaPosterCard
import com.dorlalor.cinema.ui.theme.EnigmaColors

internal class LibraryHistoryItemContent(
    private val items: List<HistoryItem>,
    private val favKeys: Set<String>,
    private val onPlayHistory: (HistoryItem) -> Unit,
    private val onToggleFavorite: (MediaItem) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onRemoveHistory: (HistoryItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be inside the bounds of items, or the lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        val media = item.toMediaItem()
        // Only non-movie entries that have an episode get a subtitle; for example, type "tv" with
        // episode 3 gives "Ep 3", and a movie never gets one.
        val episodeLabel = if (item.type != "movie" && item.episode != null) "Ep ${item.episode}" else null
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            MediaPosterCard(
                item = media,
                isFavorite = favKeys.contains(item.type + "_" + item.id),
                onClick = { onPlayHistory(item) },
                onToggleFavorite = { onToggleFavorite(media) },
                modifier = Modifier.fillMaxWidth(),
                cardHeight = 120.dp,
                progress = item.progress,
                subtitle = episodeLabel
            )
            // SpaceBetween pushes the two labels to opposite edges of the cell.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Detail",
                    style = MaterialTheme.typography.labelSmall,
                    color = EnigmaColors.textSecondary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(onClick = { onOpenDetails(media) })
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                )
                Text(
                    text = "Hapus",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFFFF8A8A),
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(onClick = { onRemoveHistory(item) })
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }
        }
    }
}
