/*
 * Composable label for one season chip, choosing its text from the season and its color from
 * whether the season is active.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.core.model.SeasonItem
import com.dorlalor.cinema.ui.theme.EnigmaColors

internal class SeasonLabel(
    private val season: SeasonItem,
    private val active: Boolean
) {
    @Composable operator fun invoke() {
        // A blank name falls back to a generated title, so seasonNumber 2 with a blank name shows
        // "Season 2".
        val label = season.name.ifBlank { "Season ${season.seasonNumber}" }
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = if (active) Color.Black else EnigmaColors.textSecondary,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}
