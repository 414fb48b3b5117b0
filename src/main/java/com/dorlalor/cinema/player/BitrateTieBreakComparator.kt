/*
 * Wraps a comparator so that elements it ranks equal are then ordered by bitrate, highest first.
 */
package com.dorlalor.cinema.player

class BitrateTieBreakComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Elements must be VideoQualityTrackOption; for bitrates 3000 and 1500,
        // compareValues(1500, 3000) is negative, so a sorts first.
        val ao = a as VideoQualityTrackOption
        val bo = b as VideoQualityTrackOption
        // Descending: higher bitrate first
        return compareValues(bo.bitrate, ao.bitrate)
    }
}
