/*
 * Swapping the arguments to compareValues reverses natural order, so a pair scoring 7 sorts before
 * one scoring 3.
 */
package com.dorlalor.cinema.engine

// Orders ranked pairs by their score, highest first.
class RankDescendingComparator : Comparator<Pair<Int, *>> {
    override fun compare(left: Pair<Int, *>, right: Pair<Int, *>): Int {
        return compareValues(right.first, left.first)
    }
}
