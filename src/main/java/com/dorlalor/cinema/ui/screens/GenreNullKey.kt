/*
 * A function that returns null for any argument, including null itself.
 */
package com.dorlalor.cinema.ui.screens

private object GenreNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
