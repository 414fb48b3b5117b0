/*
 * Draws one row of an episode list. A row is highlighted when it matches the episode the player is
 * showing, and dimmed with a lock badge when the episode is unreleased. A caller builds it once
 * with the list, the player state, the controller, a dismiss callback and a context, then invokes
 * it for each index from a lazy list. Tapping a released row tells the controller to switch
 * episodes and then dismisses. Tapping an unreleased row only shows a short toast.
 */
package com.dorlalor.cinema.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.player.EnigmaPlayerController
import com.dorlalor.cinema.player.PlayerUiState
import com.dorlalor.cinema.ui.theme.EnigmaColors

class EpisodeItemContent(
    private val items: List<EpisodeItem>,
    private val state: PlayerUiState,
    private val controller: EnigmaPlayerController,
    private val onDismiss: () -> Unit,
    private val sheetCtx: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val episode = items[i]
        // Selection compares the episode number with state.episode on each composition. For
        // example, state.episode 3 marks only rows whose episodeNumber is 3, and duplicate numbers
        // would all be marked.
        val selected = episode.episodeNumber == state.episode

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (episode.released) 1f else 0.58f)
                .clip(RoundedCornerShape(9.dp))
                .clickable {
                    // The switch request goes to the controller first and the dismiss callback
                    // runs after it, so dismissal on a released row always follows a switch
                    // request.
                    if (episode.released) {
                        controller.switchEpisode(episode.episodeNumber)
                        onDismiss()
                    } else {
                        // A blank airDate falls back to a message with no date. For example,
                        // episode 5 with an airDate set puts that date in parentheses after the
                        // number.
                        val msg = if (episode.airDate.isNotBlank()) "Episode ${episode.episodeNumber} belum rilis (${episode.airDate})" else "Episode ${episode.episodeNumber} belum dirilis resmi"
                        Toast.makeText(sheetCtx, msg, Toast.LENGTH_SHORT).show()
                    }
                },
            shape = RoundedCornerShape(9.dp),
            color = if (selected) EnigmaColors.primary.copy(alpha = 0.22f) else EnigmaColors.bgCard,
            border = BorderStroke(
                1.dp, 
                if (selected) EnigmaColors.primary 
                else if (!episode.released) EnigmaColors.warningAmber.copy(alpha = 0.28f)
                else EnigmaColors.borderSubtle
            )
        ) {
            Row(
                modifier = Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Ep ${episode.episodeNumber}${if (episode.name.isNotBlank()) " • ${episode.name}" else ""}",
                    modifier = Modifier.weight(1f),
                    color = if (episode.released) Color.White else EnigmaColors.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge
                )
                if (selected) {
                    Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null, tint = EnigmaColors.primary)
                } else if (!episode.released) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(imageVector = Icons.Rounded.Lock, contentDescription = null, tint = EnigmaColors.warningAmber, modifier = Modifier.size(14.dp))
                        Text(
                            text = "Belum Rilis",
                            color = EnigmaColors.warningAmber,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
