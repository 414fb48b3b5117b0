/*
 * Renders a horizontally scrolling row of selectable category pills. Each category is an id and
 * name pair. The id is the stable item key, is compared with `selected` to decide highlighting,
 * and is passed to `onSelect` on tap. The caller owns the selection state, so a pill only changes
 * look once the caller passes a new `selected` value.
 */
package com.dorlalor.cinema.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorlalor.cinema.ui.theme.EnigmaColors

@Composable
internal fun CategoryPillStrip(
    categories: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by id, so ids must be unique, because LazyRow throws when it gets a
        // duplicate key.
        items(categories, key = { it.first }) { (id, name) ->
            val isSelected = selected == id
            // The background animates between the primary and card colors when selection changes,
            // while the border and text colors switch at once.
            val bgColor by animateColorAsState(
                if (isSelected) EnigmaColors.primary else EnigmaColors.bgCard,
                label = "cat_bg"
            )
            val borderC = if (isSelected) EnigmaColors.primary else EnigmaColors.borderSubtle
            // Clipping to the same 20dp shape keeps the click ripple inside the rounded pill.
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = bgColor,
                border = BorderStroke(1.dp, borderC),
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .clickable { onSelect(id) }
            ) {
                // Selected pills show white text on the primary fill, and the others use the
                // secondary text color.
                Text(
                    name,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isSelected) Color.White else EnigmaColors.textSecondary,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp)
                )
            }
        }
    }
}
