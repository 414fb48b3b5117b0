/*
 * Comparator that looks only at the Int key, so equal keys compare as 0.
 */
package com.dorlalor.cinema.engine

// Ordena pares de mayor a menor según el primer valor.
class DescendingByFirst<T> : Comparator<Pair<Int, T>> {
    /**
     * The operands are swapped, so for keys 5 and 2 the result is negative and 5 sorts first.
     */
    override fun compare(o1: Pair<Int, T>, o2: Pair<Int, T>): Int = o2.first.compareTo(o1.first)
}
