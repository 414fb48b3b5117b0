/*
 * Sorts schedule items by numeric rating, highest first, with unparsable ratings counted as 0.0.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.AnimeScheduleItem

class RatingDescendingComparator : Comparator<AnimeScheduleItem> {
    override fun compare(o1: AnimeScheduleItem, o2: AnimeScheduleItem): Int {
        val left = o1.media.rating.toDoubleOrNull() ?: 0.0
        val right = o2.media.rating.toDoubleOrNull() ?: 0.0
        // The swapped operands give descending order, so with 8.1 and 7.5 the 8.1 item sorts
        // first.
        return right.compareTo(left)
    }
}
