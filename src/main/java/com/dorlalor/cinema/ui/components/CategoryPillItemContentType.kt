/*
 * Resolves a list index to its item's content type and passes null results through unchanged.
 */
package com.dorlalor.cinema.ui.components

internal class CategoryPillItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
