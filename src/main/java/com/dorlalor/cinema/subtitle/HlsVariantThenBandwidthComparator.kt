/*
 * Any nonzero result from the primary comparator decides the order outright.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.subtitle.AcousticSyncEngine.HlsVariant

/** Tie-break by bandwidth (ascending). */
class HlsVariantThenBandwidthComparator(
    private val primary: Comparator<HlsVariant>,
) : Comparator<HlsVariant> {
    override fun compare(a: HlsVariant, b: HlsVariant): Int {
        val p = primary.compare(a, b)
        // E.g. with height as primary, 720-high variants of bandwidth 3000 and 1500 order 1500
        // first.
        return if (p != 0) p else compareValues(a.bw, b.bw)
    }
}
