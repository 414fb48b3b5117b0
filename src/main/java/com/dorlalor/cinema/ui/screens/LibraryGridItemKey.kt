/*
 * Turns a key function that needs both the index and the media item into an index-only key lookup
 * over a list.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

class LibraryGridItemKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
