/*
 * Orders pairs by their Long second value, largest first.
 */
package com.dorlalor.cinema.engine

class MegaplayDescendingComparator<T> : Comparator<Pair<T, Long>> {
    override fun compare(left: Pair<T, Long>, right: Pair<T, Long>): Int = compareValues(right.second, left.second)
}
