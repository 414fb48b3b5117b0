/*
 * Orders candidates so that original, undubbed, correctly defaulted audio comes first.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate

// Puts streams with correct original-language audio first.
class OriginalAudioComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a1 = o1 as StreamCandidate
        val a2 = o2 as StreamCandidate
        // Both sides compute the same flag, and passing o2's first reverses the order, so a good
        // o2 against a bad o1 returns 1.
        return a2.let {
            compareValues(!it.wrongDefaultAudio && !it.isDub && it.isOriginalAudio,
                !a1.let { c -> c.wrongDefaultAudio || c.isDub || !c.isOriginalAudio })
        }
    }
}
