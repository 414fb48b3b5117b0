/*
 * Orders scored torrents from highest to lowest score.
 */
package com.dorlalor.cinema.engine

internal class ByScoreDescending : Comparator<ScoredTorrent> {
    override fun compare(a: ScoredTorrent, b: ScoredTorrent): Int = b.score.compareTo(a.score)
}
