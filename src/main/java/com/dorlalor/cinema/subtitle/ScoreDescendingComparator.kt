/*
 * Orders subtitle tracks by score from highest to lowest by passing the two scores to
 * compareValues in swapped order.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack

class ScoreDescendingComparator : Comparator<SubtitleTrack> {
    override fun compare(track: SubtitleTrack, other: SubtitleTrack): Int {
        return compareValues(other.score, track.score)
    }
}
