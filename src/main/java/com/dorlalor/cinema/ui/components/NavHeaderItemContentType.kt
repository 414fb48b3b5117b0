/*
 * Returns the content type, possibly null, for the item at an index.
 */
package com.dorlalor.cinema.ui.components

internal class NavHeaderItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
