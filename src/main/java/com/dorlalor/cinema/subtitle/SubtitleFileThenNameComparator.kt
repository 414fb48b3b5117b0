/*
 * Wraps another pair comparator and breaks its ties alphabetically by the first string.
 */
package com.dorlalor.cinema.subtitle

import kotlin.Pair

internal class SubtitleFileThenNameComparator(
    private val primary: Comparator<Pair<String, String>>,
) : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        val c = primary.compare(a, b)
        if (c != 0) return c

        // This only runs when primary reports a tie.
        return compareValues(a.first, b.first)
    }
}
