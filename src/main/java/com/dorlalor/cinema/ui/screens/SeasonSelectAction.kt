/*
 * Wraps a season-selection callback as a no-argument action that passes along the held season's
 * number.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.SeasonItem

internal class SeasonSelectAction(
    private val onSelectSeason: (Int) -> Unit,
    private val season: SeasonItem
) : () -> Unit {

    override fun invoke() {
        onSelectSeason(season.seasonNumber)
    }
}
