/*
 * Renders a poster card for each rail index and marks it as a favourite when its type and id,
 * joined with an underscore, appear in favKeys.
 */
package com.dorlalor.cinema.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorlalor.cinema.core.model.MediaItem

/**
 * For example, an item with type T and id 7 is matched against the string T_7.
 */
@Composable
fun HorizontalMediaRailItemContent(
    items: List<MediaItem>,
    favKeys: Set<String>,
    onItemClick: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val key = "${item.type}_${item.id}"
    val isFav = key in favKeys
    MediaPosterCard(
        item = item,
        isFavorite = isFav,
        onClick = { onItemClick(item) },
        onToggleFavorite = { onToggleFavorite(item) },
    )
}
