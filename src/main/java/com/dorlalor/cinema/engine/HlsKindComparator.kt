/*
 * Wraps another comparator and, only when it ties, orders HLS-kind candidates before the others.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate

// Breaks ties of the base comparator by putting HLS streams first.
class HlsKindComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val c = base.compare(o1, o2)
        if (c != 0) return c
        val cand1 = o1 as StreamCandidate
        val cand2 = o2 as StreamCandidate
        // The swapped argument order makes kind "hls" win, so an hls o2 against a non-hls o1
        // returns 1.
        return compareValues(cand2.kind == "hls", cand1.kind == "hls")
    }
}
