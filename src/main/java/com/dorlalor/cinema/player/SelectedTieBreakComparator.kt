/*
 * Wraps a comparator so that elements it ranks equal are then ordered by selection state, with
 * selected tracks ahead of unselected ones.
 */
package com.dorlalor.cinema.player

class SelectedTieBreakComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Elements must really be VideoQualityTrackOption; otherwise this throws
        // ClassCastException, but only when the primary comparator ties.
        val ao = a as VideoQualityTrackOption
        val bo = b as VideoQualityTrackOption
        // Descending: selected tracks first
        return compareValues(bo.isSelected, ao.isSelected)
    }
}
