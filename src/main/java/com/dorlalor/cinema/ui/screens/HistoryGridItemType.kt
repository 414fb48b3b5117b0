/*
 * Supplies a content-type lookup for history grid items that always returns null.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.HistoryItem

class HistoryGridItemType(
    private val items: List<HistoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
