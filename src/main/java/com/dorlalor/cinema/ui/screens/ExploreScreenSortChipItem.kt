/*
 * Draws one sort chip in a lazy list. It reads the key and label pair at index, marks the chip
 * selected when state.sort equals that key, and passes the key to onSortChange when tapped.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorlalor.cinema.ui.ExploreUiState
import com.dorlalor.cinema.ui.theme.EnigmaColors

@Composable
private fun LazyItemScope.ExploreScreenSortChipItem(
    index: Int,
    items: List<Pair<String, String>>,
    state: ExploreUiState,
    onSortChange: (String) -> Unit
) {
    // The index must be within items, or the lookup throws.
    val pair = items[index]
    val key = pair.first
    val label = pair.second

    // A sort value that matches no key leaves every chip unselected, with the card background and
    // subtle border.
    val selected = state.sort == key
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { onSortChange(key) },
        shape = RoundedCornerShape(4.dp),
        color = if (selected) Color.White else EnigmaColors.bgCard,
        border = BorderStroke(1.dp, if (selected) Color.White else EnigmaColors.borderSubtle),
        content = { SortChipLabel(active = selected, label = label)() }
    )
}
