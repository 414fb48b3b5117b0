/*
 * Wraps a sort callback and its key into a no-argument click handler.
 */
package com.dorlalor.cinema.ui.screens

private class SortClick(
    private val onSortChange: (String) -> Unit,
    private val key: String
) : () -> Unit {
    override fun invoke() = onSortChange(key)
}
