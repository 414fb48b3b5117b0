/*
 * Binds one history entry to a remove handler; calling the resulting no-argument callback forwards
 * that entry for removal.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.HistoryItem

internal class RemoveHistoryCallback(
    private val onRemoveHistory: (HistoryItem) -> Unit,
    private val history: HistoryItem
) : () -> Unit {
    override fun invoke() {
        onRemoveHistory(history)
    }
}
