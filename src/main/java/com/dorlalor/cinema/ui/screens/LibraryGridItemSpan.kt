/*
 * Turns a span function that needs the media item into the two-argument form a lazy grid span
 * callback takes, looking up the item by index in the list.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dorlalor.cinema.core.model.MediaItem

class LibraryGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, MediaItem) -> GridItemSpan,
    private val items: List<MediaItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope passes through unchanged, and an index outside the list throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
