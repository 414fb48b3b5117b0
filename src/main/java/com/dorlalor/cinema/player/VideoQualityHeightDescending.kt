/*
 * Orders quality options by height, tallest first, by comparing b against a.
 */
package com.dorlalor.cinema.player

class VideoQualityHeightDescending : Comparator<VideoQualityTrackOption> {
    override fun compare(a: VideoQualityTrackOption, b: VideoQualityTrackOption): Int {
        return compareValues(b.height, a.height)
    }
}
