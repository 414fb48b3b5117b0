/*
 * Adapts a two-argument key function to the index-only form a lazy list expects.
 */
package com.dorlalor.cinema.ui.components

import com.dorlalor.cinema.core.model.MediaItem

fun HorizontalMediaRailItemKey(
    items: List<MediaItem>,
    key: (Int, MediaItem) -> Any,
): (Int) -> Any = { index ->
    key(index, items[index])
}
