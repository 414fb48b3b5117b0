/*
 * Turns a span function that needs the history entry into the two-argument form a lazy grid span
 * callback takes, looking up the entry by index in the list.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dorlalor.cinema.core.model.HistoryItem

class HistoryGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, HistoryItem) -> GridItemSpan,
    private val items: List<HistoryItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope passes through unchanged, and an index outside the list throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
