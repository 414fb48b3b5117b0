/*
 * Binds one item to the favourite toggle as a no-argument handler.
 */
package com.dorlalor.cinema.ui.components

import com.dorlalor.cinema.core.model.MediaItem

private fun Top10MediaRailFavoriteClick(
    item: MediaItem,
    onToggleFavorite: (MediaItem) -> Unit,
): () -> Unit = { onToggleFavorite(item) }
