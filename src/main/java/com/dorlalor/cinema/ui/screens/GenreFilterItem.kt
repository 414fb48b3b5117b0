/*
 * Draws one genre chip in a lazy row and marks it selected when its slug equals the genre held in
 * state.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorlalor.cinema.core.model.GenreOption
import com.dorlalor.cinema.ui.ExploreUiState

private class GenreFilterItem(
    private val items: List<GenreOption>,
    private val state: ExploreUiState,
    private val onGenreChange: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // A click on the selected chip sends an empty string, which clears the genre. A click on
        // any other chip sends that chip's slug.
        GenreFilterChip(
            label = option.name,
            selected = state.genre == option.slug,
            onClick = { onGenreChange(if (state.genre == option.slug) "" else option.slug) }
        )
    }
}
