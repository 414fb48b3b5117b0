/*
 * Search tab: a query field and the results of the catalog search grouped by kind (anime, movies,
 * drakor, series) as poster cards. Typing goes out through onQueryChange (debounced by the view
 * model), the keyboard's search action through onSubmitNow. The screen holds no data of its own.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.SearchUiState
import com.dorlalor.cinema.ui.components.MediaPosterCard
import com.dorlalor.cinema.ui.theme.EnigmaColors

/**
 * Stateless search screen that draws a title, the query field and one body picked from state. The
 * body is a spinner, an empty-state hint or the results grid. Cards are marked as favorites by
 * matching the same type_id key built from the favorites list.
 */
@Composable
fun SearchScreen(
    state: SearchUiState,
    favorites: List<MediaItem>,
    onQueryChange: (String) -> Unit,
    onSubmitNow: (String) -> Unit,
    onOpenItem: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
) {
    // Same type_id keys as the other screens use for the favorite mark on cards.
    val favoriteKeys = favorites.map { "${it.type}_${it.id}" }.toSet()
    // Keeps a fixed section order and drops kinds with no results, so 3 anime and 0 movies yield
    // the single section "Anime". The empty-state branch below relies on this filter: sections is
    // empty exactly when all four lists are empty.
    val sections = listOf(
        "Anime" to state.results.anime,
        "Film" to state.results.movies,
        "Drama Korea" to state.results.drakor,
        "Series" to state.results.series,
    ).filter { it.second.isNotEmpty() }

    // The column fills the screen with the app background and stacks the title, the field and the
    // chosen body top to bottom.
    Column(
        Modifier
            .fillMaxSize()
            .background(EnigmaColors.bg),
    ) {
        // The title sits above the field and gets its own side and top padding, since the column
        // adds none.
        Text(
            "Cari",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The field is controlled by state.query, so typed text shows only once the caller feeds
        // the new query back through state. Each keystroke goes out through onQueryChange, and the
        // keyboard's search key sends the current query through onSubmitNow.
        OutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            placeholder = { Text("Judul anime, film, drakor, series...", color = EnigmaColors.textMuted) },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, tint = EnigmaColors.textSecondary) },
            trailingIcon = {
                if (state.query.isNotEmpty()) {
                    // Clearing sends an empty string down the same onQueryChange path as typing,
                    // so the caller treats it like any other edit. The button exists only while
                    // the query is non-empty.
                    IconButton(onClick = { onQueryChange("") }) {
                        // The icon is the button's only content, so its description gives the
                        // clear action a spoken label.
                        Icon(Icons.Rounded.Close, contentDescription = "Hapus", tint = EnigmaColors.textSecondary)
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmitNow(state.query) }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = EnigmaColors.primary,
                unfocusedBorderColor = EnigmaColors.borderSubtle,
                cursorColor = EnigmaColors.primary,
            ),
        )

        // Branch order matters. isSearching is checked first, so the spinner replaces any older
        // results still in state. The empty-state view appears only when no search is running and
        // no section has items.
        when {
            // The spinner box fills the rest of the column so the indicator sits centered below
            // the field.
            state.isSearching -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = EnigmaColors.primary)
                }
            }
            // For example, the query " a " trims to "a" of length 1 and shows the typing hint. The
            // query "ab" with no matches shows the no-results text quoting "ab".
            sections.isEmpty() -> {
                // Queries under two characters are not searched, so they get the hint instead of
                // "no results".
                val searched = state.query.trim().length >= 2
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // SearchOff marks a finished search with no matches. The plain Search icon
                        // marks a query still too short.
                        Icon(
                            if (searched) Icons.Rounded.SearchOff else Icons.Rounded.Search,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = EnigmaColors.textMuted,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            if (searched) "Tidak ada hasil untuk \"${state.query.trim()}\"" else "Ketik minimal 2 huruf untuk mencari",
                            color = EnigmaColors.textPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
            else -> {
                // Adaptive(112.dp) fits as many columns of at least 112dp as the width allows. On
                // a 360dp screen, 332dp remain after the 14dp padding on each side, and with 10dp
                // gaps that gives (332+10)/(112+10), which rounds down to 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(112.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each section adds one full-width header item and then its cards, so every
                    // section starts on a fresh row of the grid.
                    sections.forEach { (title, list) ->
                        item(key = "header_$title", span = { GridItemSpan(maxLineSpan) }) {
                            // The header shows the section title with its result count, for
                            // example "Film (12)" for twelve movies.
                            Text(
                                "$title (${list.size})",
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // Results of different kinds may share an id, so the section and the index
                        // are part of the key; lazy grids reject duplicate keys.
                        itemsIndexed(list, key = { index, it -> "${title}_${index}_${it.type}_${it.id}" }) { _, item ->
                            MediaPosterCard(
                                item = item,
                                isFavorite = "${item.type}_${item.id}" in favoriteKeys,
                                onClick = { onOpenItem(item) },
                                onToggleFavorite = { onToggleFavorite(item) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }
}
