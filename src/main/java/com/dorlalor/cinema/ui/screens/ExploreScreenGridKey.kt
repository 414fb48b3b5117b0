/*
 * Gets a grid row's key by calling key with its index and row.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

private fun ExploreScreenGridKey(
    key: (Int, List<MediaItem>) -> Any,
    items: List<List<MediaItem>>,
    index: Int
): Any {
    return key(index, items[index])
}
