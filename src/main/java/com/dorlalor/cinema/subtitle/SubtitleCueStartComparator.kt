/*
 * Orders subtitle cues by ascending start time. Cues with equal starts compare as equal.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue

private class SubtitleCueStartComparator : Comparator<SubtitleCue> {
    override fun compare(a: SubtitleCue, b: SubtitleCue): Int =
        compareValues(a.start, b.start)
}
