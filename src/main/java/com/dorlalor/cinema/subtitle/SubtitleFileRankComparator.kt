/*
 * Ranks (name, value) pairs by the suffix of the first string, so a sort puts the preferred
 * subtitle file types at the front.
 */
package com.dorlalor.cinema.subtitle

import kotlin.Pair

// Orders by descending file-type preference: .srt first, then .ass, then anything else.
internal class SubtitleFileRankComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        fun score(np: Pair<String, String>): Int = when {
            np.first.endsWith(".srt", ignoreCase = true) -> 3
            np.first.endsWith(".ass", ignoreCase = true) -> 2
            else -> 1
        }

        // Arguments are swapped to sort descending: "a.srt" scores 3 and "b.ass" scores 2, so the
        // result is negative and a.srt comes first.
        return compareValues(score(b), score(a))
    }
}
