/*
 * Single shared function that ignores its argument and always returns null.
 */
package com.dorlalor.cinema.ui.screens

internal object CastNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}
