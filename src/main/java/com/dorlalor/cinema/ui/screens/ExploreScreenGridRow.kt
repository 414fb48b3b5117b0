/*
 * Lays out one row of poster cards in the explore grid and requests more items near its end. Each
 * card takes an equal weighted share of the row. A card counts as a favourite when favKeys holds
 * its type_id key. Open and favourite taps go out with the card's item.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.ExploreUiState
import com.dorlalor.cinema.ui.components.MediaPosterCard

@Composable
private fun LazyItemScope.ExploreScreenGridRow(
    index: Int,
    items: List<List<MediaItem>>,
    gridRows: List<*>,
    state: ExploreUiState,
    onLoadMore: () -> Unit,
    gridCols: Int,
    favKeys: Set<String>,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit
) {
    val row = items[index]
    // Request the next page when one of the last two rows is shown
    if (index >= gridRows.size - 2 && state.hasMore && !state.isAppending) {
        // The effect is keyed on state.items.size, so it runs once per list size and fires again
        // only after a page lands. With 10 grid rows, for example, indices 8 and 9 qualify.
        LaunchedEffect(state.items.size) { onLoadMore() }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        row.forEach { item ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                val cardWidth = 120.dp
                // This must match how favKeys are built: a type and id joined by an underscore.
                val isFav = favKeys.contains("${item.type}_${item.id}")
                MediaPosterCard(
                    item = item,
                    isFavorite = isFav,
                    onClick = remember(onOpenDetails, item) {
                        { onOpenDetails(item) }
                    },
                    onToggleFavorite = remember(onToggleFavorite, item) {
                        { onToggleFavorite(item) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    width = cardWidth
                )
            }
        }
        // Pad an incomplete last row so cards keep their column width
        repeat(gridCols - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
