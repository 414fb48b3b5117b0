/*
 * Draws one library grid cell as a poster card for the media item at the given index, binding the
 * open-details and favorite-toggle handlers to that item. Declaring the composable as an extension
 * on LazyGridItemScope limits it to a lazy grid item body.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.components.MediaPosterCard

class LibraryGridItemContent(
    private val items: List<MediaItem>,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleFavorite: (MediaItem) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
            // Both click lambdas capture this local, so they forward the item that was drawn and
            // do not look up the index again.
            val item = items[index]
            // The card fills the cell width at a fixed poster height of 120 dp and shows the
            // item's id.
            MediaPosterCard(
                item = item,
                showId = true,
                onClick = { onOpenDetails(item) },
                onToggleFavorite = { onToggleFavorite(item) },
                modifier = Modifier.fillMaxWidth(),
                cardHeight = 120.dp
            )
        }
}
