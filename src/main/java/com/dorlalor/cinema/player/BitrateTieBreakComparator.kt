/*
 * Wraps a comparator so that elements it ranks equal are then ordered by bitrate, highest first.
 */
package com.dorlalor.cinema.player

class BitrateTieBreakComparator<T>(
    private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = thisThenByDescending.compare(a, b)
        if (primary != 0) return primary
        // Elements must be VideoQualityTrackOption; for bitrates 3000 and 1500,
        // compareValues(1500, 3000) is negative, so a sorts first.
        val ao = a as VideoQualityTrackOption
        val bo = b as VideoQualityTrackOption
        val bitB = bo.bitrate
        val bitA = ao.bitrate
        // Descending: higher bitrate first
        return compareValues(bitB, bitA)
    }
}
