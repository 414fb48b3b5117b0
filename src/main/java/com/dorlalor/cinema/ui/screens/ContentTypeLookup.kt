/*
 * Returns the content type of the list item at a given index.
 */
package com.dorlalor.cinema.ui.screens

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
