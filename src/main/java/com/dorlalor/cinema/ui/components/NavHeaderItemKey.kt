/*
 * Looks up an item by index and returns its caller-defined key.
 */
package com.dorlalor.cinema.ui.components

internal class NavHeaderItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
