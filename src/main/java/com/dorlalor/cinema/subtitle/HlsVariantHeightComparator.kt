/*
 * Orders HLS variants by height, smallest first, using only the height field.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.subtitle.AcousticSyncEngine.HlsVariant

class HlsVariantHeightComparator : Comparator<HlsVariant> {
    override fun compare(a: HlsVariant, b: HlsVariant): Int =
        compareValues(a.height, b.height)
}
