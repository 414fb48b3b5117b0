/*
 * Turns an item key function into an index-based lookup over items.
 */
package com.dorlalor.cinema.ui.components

internal class CategoryPillItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
