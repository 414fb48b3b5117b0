/*
 * Renders one cast member by index as a fixed-width, centered column: a circular cropped profile
 * photo, then the name, then the character when one is given. The column is 74 dp wide and the
 * photo 58 dp, so the centered photo leaves 8 dp on each side. Name and character are each capped
 * at one line with an ellipsis, so long text stays within the column's width instead of wrapping.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorlalor.cinema.core.model.CastMember
import com.dorlalor.cinema.ui.theme.EnigmaColors

internal class CastRowContent(
    private val items: List<CastMember>
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val member = items[i]
        Column(
            modifier = Modifier.width(74.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card color sits behind the photo and shows wherever no image is drawn; clip
            // comes before background so that fill is circular too, and the border takes its own
            // CircleShape.
            AsyncImage(
                model = member.profileUrl,
                contentDescription = member.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(EnigmaColors.bgCard)
                    .border(1.dp, EnigmaColors.borderSubtle, CircleShape)
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = member.name,
                style = MaterialTheme.typography.labelMedium,
                color = EnigmaColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank character text, including whitespace only, omits the second line entirely, so
            // such entries are one line shorter than others.
            if (member.character.isNotBlank()) {
                Text(
                    text = member.character,
                    style = MaterialTheme.typography.labelSmall,
                    color = EnigmaColors.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
