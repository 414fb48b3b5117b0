/*
 * Turns a key function that needs both the index and the history entry into an index-only key
 * lookup over history entries.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.HistoryItem

class HistoryGridItemKey(
    private val key: (Int, HistoryItem) -> Any,
    private val items: List<HistoryItem>
) : (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
