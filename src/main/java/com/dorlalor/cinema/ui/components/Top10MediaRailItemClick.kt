/*
 * Binds one item to the click callback as a no-argument handler.
 */
package com.dorlalor.cinema.ui.components

import com.dorlalor.cinema.core.model.MediaItem

private fun Top10MediaRailItemClick(
    item: MediaItem,
    onItemClick: (MediaItem) -> Unit,
): () -> Unit = { onItemClick(item) }
