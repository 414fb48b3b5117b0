/*
 * Generic index-to-content-type adapter that reads the item at an index and returns contentType
 * for it, which may be null.
 */
package com.dorlalor.cinema.ui.screens

private class SectionContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    // Ambil tipe konten item pada indeks yang diminta
    override fun invoke(index: Int): Any? = contentType(items[index])
}
