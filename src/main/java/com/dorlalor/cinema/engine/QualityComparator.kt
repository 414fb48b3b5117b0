/*
 * Breaks another comparator's ties using the quality number that MediaInspector parses.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate

// Breaks ties of the base comparator by putting higher quality first.
class QualityComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val c = base.compare(o1, o2)
        if (c != 0) return c
        val cand1 = o1 as StreamCandidate
        val cand2 = o2 as StreamCandidate
        // The arguments are swapped, so the larger parsed quality sorts first, and equal numbers
        // return 0.
        return compareValues(MediaInspector.parseQualityNum(cand2.quality), MediaInspector.parseQualityNum(cand1.quality))
    }
}
