/*
 * Binds one history entry to a play handler, producing a no-argument callback that plays that
 * entry.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.HistoryItem

internal class PlayHistoryCallback(
    private val onPlayHistory: (HistoryItem) -> Unit,
    private val history: HistoryItem
) : () -> Unit {
    override fun invoke() {
        onPlayHistory(history)
    }
}
