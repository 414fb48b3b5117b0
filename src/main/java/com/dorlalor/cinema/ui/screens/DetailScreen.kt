/*
 * Renders the detail page for one media item as a single scrolling list, starting from a
 * `DetailUiState` and the user's favorites and watch history. The header works out which season
 * and episode the play button should start. It uses the history entry for this item and the
 * released flags of the loaded episodes, and shows a lock instead when nothing in the season has
 * been released. Every user action goes out through the callbacks: close, season and batch
 * selection, favorite toggle, play and opening a similar title. The screen never changes `state`
 * itself, so the caller must feed back a new state, for example a new `selectedSeason` or
 * `selectedBatchIndex`. Episodes are paged in batches of `EP_BATCH_SIZE` and drawn with
 * `EpisodeRowCard`, which shows one episode and rejects taps on unreleased ones.
 */
package com.dorlalor.cinema.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.HistoryItem
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.DetailUiState
import com.dorlalor.cinema.ui.components.HorizontalMediaRail
import com.dorlalor.cinema.ui.components.SectionHeaderRow
import com.dorlalor.cinema.ui.components.formatMediaTypeLabel
import com.dorlalor.cinema.ui.theme.EnigmaColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.rounded.OpenInNew

/**
 * Number of episodes shown per batch. Batch count is a ceiling division, so 95 episodes give (95 +
 * 39) / 40 = 3 batches of 40, 40 and 15.
 */
private const val EP_BATCH_SIZE = 40

// Fixed pieces of this screen: small icon and text badges, the IMDb link content, the loading
// item shown while details load and the footer spacer (the navigation-bar inset plus 20.dp, which
// keeps the last row clear of the system bar).

// Close icon
private val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "Tutup",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

// IMDb button content: label followed by an "open in new" icon
private val imdbButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "IMDb",
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold
    )
    Spacer(modifier = Modifier.width(3.dp))
    Icon(
        imageVector = Icons.Rounded.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(13.dp)
    )
}

// "HD" badge
private val hdBadge: @Composable () -> Unit = {
    Text(
        text = "HD",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        color = Color(0xFFFF4D4D),
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

// Subtitle badge
private val subtitleBadge: @Composable () -> Unit = {
    Text(
        text = "Sub Indo",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFFE5E5E5),
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// Loading indicator list item
private val DetailSkeletonContent: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The Box fills the row's width and aligns its content to the center, so the spinner
        // sits horizontally centered. The 24.dp padding on every side gives the item height
        // beyond the indicator itself. The color comes from EnigmaColors.primary rather than
        // MaterialTheme, so changing the Material color scheme does not recolor this spinner.
        CircularProgressIndicator(color = EnigmaColors.primary)
    }
}

// Footer spacer
private val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier
            .navigationBarsPadding()
            .height(20.dp)
    )
}

// "Not yet released" badge
private val unreleasedBadge: @Composable () -> Unit = {
    Text(
        text = "BELUM RILIS",
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = EnigmaColors.warningAmber,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Most fields prefer the loaded `details` and fall back to `sourceItem`, so the header can draw
 * before details arrive. `onPlay` receives the item, the season, the episode and the details,
 * which may be null.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DetailScreen(
    state: DetailUiState,
    favorites: List<MediaItem>,
    history: List<HistoryItem>,
    onClose: () -> Unit,
    onSelectSeason: (Int) -> Unit,
    onSelectBatch: (Int) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
    onPlay: (MediaItem, Int, Int, MediaDetails?) -> Unit,
    onOpenSimilar: (MediaItem) -> Unit,
) {
    // With no source item the composable returns before emitting anything, so the screen is blank.
    val sourceItem = state.sourceItem ?: return
    val context = LocalContext.current
    val details = state.details
    // A blank title in `details` counts as missing, so the source item's title is used instead.
    val title = details?.title?.takeIf { it.isNotBlank() } ?: sourceItem.title
    // The original title is kept only when it is non-blank and differs from the displayed title;
    // otherwise it becomes an empty string and its line is skipped.
    val originalTitle = details?.originalTitle?.takeIf { it.isNotBlank() && it != title }.orEmpty()
    // Backdrop fallback order: details backdrop, then details poster, then source backdrop, then
    // source poster. Each blank value moves on to the next, and the source pair is also used when
    // `details` is null.
    val backdrop = details?.backdrop?.ifBlank { details.poster }
        ?.ifBlank { sourceItem.backdrop.ifBlank { sourceItem.poster } }
        ?: sourceItem.backdrop.ifBlank { sourceItem.poster }
    val synopsis = details?.synopsis?.takeIf { it.isNotBlank() } ?: sourceItem.synopsis
    val genres = details?.genres?.takeIf { it.isNotEmpty() } ?: sourceItem.genres
    val rating = details?.rating?.takeIf { it.isNotBlank() } ?: sourceItem.rating
    val year = details?.year?.takeIf { it.isNotBlank() } ?: sourceItem.year
    // Runtime and studios have no source fallback and become empty strings when details are
    // absent. Cast and similar become empty lists.
    val runtime = details?.runtime.orEmpty()
    val studios = details?.studios.orEmpty()
    val cast = details?.cast ?: emptyList()
    val similar = details?.similar ?: emptyList()
    // Only the exact type string "movie" counts as a movie; every other type is handled as an
    // episodic series.
    val isMovie = sourceItem.type == "movie"
    // A history entry matches only when both id and type equal the source item's, so items of
    // different types sharing an id stay separate.
    val activeHistoryItem = history.firstOrNull { it.id == sourceItem.id && it.type == sourceItem.type }
    // Movies always use season 1; series use the season the state says is selected.
    val displaySeason = if (isMovie) 1 else state.selectedSeason
    // A history entry with no season is treated as season 1. The match is false when there is no
    // history entry or its season differs from the selected one.
    val isSeasonMatch = activeHistoryItem?.let { (it.season ?: 1) == state.selectedSeason } ?: false
    // The resume episode comes from history only when its season matches the selected one. Any
    // other case, including a history entry with a null episode, starts at 1.
    val displayEpisode =
        if (isMovie) 1
        else if (isSeasonMatch) activeHistoryItem?.episode ?: 1
        else 1
    // Keyed on the item id, so the expanded synopsis collapses again when another title is shown
    // in this screen.
    var showFullSynopsis by remember(sourceItem.id) { mutableStateOf(false) }

    // The list background is the same dark color the header gradient fades into at its bottom
    // stop.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFF181818)),
        contentPadding = PaddingValues(bottom = 36.dp),
    ) {
        // Header item: backdrop image with overlays, close button, titles and the action row.
        item {
            // The header has a fixed height; the crop scaling below fills it whatever the image's
            // aspect ratio.
            Box(modifier = Modifier.fillMaxWidth().height(296.dp)) {
                AsyncImage(
                    model = backdrop,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The gradient darkens the top edge behind the close button. It is clear through
                // the middle and reaches the list's background color at the bottom, so the title
                // text sits on a solid base.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Black.copy(alpha = 0.62f),
                                0.45f to Color.Transparent,
                                0.85f to Color(0xFF181818).copy(alpha = 0.88f),
                                1f to Color(0xFF181818),
                            ),
                        ),
                )
                // Insets push the close button below the status bar and away from side cutouts;
                // the padding is then added inside that.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                        .padding(14.dp)
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(EnigmaColors.bgAlt.copy(alpha = 0.78f))
                        .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = "Tutup detail",
                        tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                }
                // Title block anchored to the bottom-left of the header, with horizontal insets
                // only because it never touches the top.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // Long titles wrap to two lines and are then cut with an ellipsis.
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineMedium,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The original-title line and its spacer are emitted only when that value
                    // survived the filter above.
                    if (originalTitle.isNotBlank()) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            originalTitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = EnigmaColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // Action row: play or locked button, favorite toggle, and an optional IMDb
                    // link.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Released episodes of the loaded season; movies and missing details give
                        // an empty list.
                        val releasedEps = if (!isMovie) details?.episodes?.filter { it.released } ?: emptyList() else emptyList()
                        // The start episode is chosen only for a series whose details list
                        // episodes; otherwise it is just `displayEpisode`. It can be null when the
                        // season has episodes but none are released.
                        // This value drives both the button's enabled look and its label.
                        val startEpisode =
                            if (!isMovie && details != null && details.episodes.isNotEmpty()) {
                                // `displayEpisode` is the history episode only when the season
                                // matches, else 1.
                                // If the resume episode is itself released, playback starts there.
                                // For example, history at episode 4 with episodes 1–8 released
                                // starts at 4.
                                val resumedReleased = releasedEps.firstOrNull { it.episodeNumber == displayEpisode }
                                if (resumedReleased != null) resumedReleased.episodeNumber
                                else {
                                    // When the resume episode is past the last released one in the
                                    // same season, start at the last released episode. History at
                                    // episode 10 with 1–8 released gives 8.
                                    val lastReleasedEp = releasedEps.lastOrNull()?.episodeNumber
                                        ?.takeIf { lastReleased -> isSeasonMatch && displayEpisode > lastReleased }
                                    // Any other unreleased resume point falls back to the first
                                    // released episode. If none are released, this is null.
                                    lastReleasedEp
                                        ?: releasedEps.firstOrNull()?.episodeNumber
                                }
                            } else {
                                displayEpisode
                            }
                        // Playable when it is a movie, details are not loaded, the episode list is
                        // empty, or a released episode was found. So only a series whose loaded
                        // season has zero released episodes is locked.
                        val isPlayable =
                            isMovie || details == null || details.episodes.isEmpty() || startEpisode != null
                        // The button stays clickable even when locked; the click then shows a
                        // toast instead of calling `onPlay`.
                        Button(
                            onClick = {
                                if (isPlayable) {
                                    // The `?:` fallback covers the movie and no-details paths
                                    // where the start episode equals `displayEpisode` anyway.
                                    onPlay(sourceItem, displaySeason, startEpisode ?: displayEpisode, details)
                                } else {
                                    // The locked message names the displayed season.
                                    Toast.makeText(
                                        context,
                                        "Season $displaySeason belum memiliki episode yang rilis resmi.",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isPlayable) Color.White else EnigmaColors.bgCard,
                                contentColor = if (isPlayable) Color.Black else EnigmaColors.warningAmber,
                            ),
                            shape = RoundedCornerShape(4.dp),
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                        ) {
                            // Play icon when playable, lock icon when not; the tint follows the
                            // same rule as the label.
                            Icon(
                                imageVector = if (isPlayable) Icons.Rounded.PlayArrow else Icons.Rounded.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (isPlayable) Color.Black else EnigmaColors.warningAmber,
                            )
                            // Label precedence: locked text first, then the movie label with
                            // history progress, then the series resume label, then a
                            // season-qualified or plain play label.
                            Spacer(modifier = Modifier.width(6.dp))
                            // Used in the series labels; equals the chosen start episode when one
                            // exists.
                            val labelEpisode = startEpisode ?: displayEpisode
                            Text(
                                if (!isPlayable) {
                                    "Belum Rilis"
                                } else if (isMovie) {
                                    // A movie shows resume with the percentage only when its
                                    // history progress is above zero; otherwise it shows plain
                                    // play.
                                    if (activeHistoryItem != null && activeHistoryItem.progress > 0) {
                                        "Lanjutkan (${activeHistoryItem.progress}%)"
                                    } else {
                                        "Putar"
                                    }
                                } else if (isSeasonMatch && startEpisode != null && startEpisode == displayEpisode) {
                                    "Lanjutkan Ep $labelEpisode"
                                } else if (displaySeason > 1) {
                                    "Putar S$displaySeason Ep $labelEpisode"
                                } else {
                                    "Putar Ep $labelEpisode"
                                },
                                color = if (isPlayable) Color.Black else EnigmaColors.warningAmber,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The favorite border, icon and tint all follow `state.isFavorite`, so the
                        // toggle's effect shows only once the caller updates the state.
                        IconButton(
                            onClick = { onToggleFavorite(sourceItem) },
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(EnigmaColors.bgCardHover.copy(alpha = 0.72f))
                                .border(
                                    1.5.dp,
                                    if (state.isFavorite) EnigmaColors.successGreen else Color.White.copy(alpha = 0.5f),
                                    CircleShape,
                                ),
                        ) {
                            // Check when the item is in the list, plus when it is not.
                            Icon(
                                imageVector = if (state.isFavorite) Icons.Rounded.Check else Icons.Rounded.Add,
                                contentDescription = "Daftar Saya",
                                tint = if (state.isFavorite) EnigmaColors.successGreen else Color.White,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        (details?.imdbId ?: sourceItem.imdbId)?.takeIf { it.isNotBlank() }?.let { imdbId ->
                            OutlinedButton(
                                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.imdb.com/title/$imdbId/"))) } },
                                shape = RoundedCornerShape(4.dp),
                                border = BorderStroke(1.dp, EnigmaColors.gold.copy(alpha = 0.5f)),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Black.copy(alpha = 0.45f),
                                    contentColor = EnigmaColors.gold,
                                ),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                            ) {
                                // The IMDb button appears only when details or the source item
                                // give a non-blank id. The link is built from that id, and the
                                // `startActivity` call is wrapped in `runCatching`, so a missing
                                // handler activity ends the tap silently instead of throwing.
                                Text("IMDb", fontWeight = FontWeight.Black, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }

        // Metadata item: tagline, chips, airing countdown, synopsis and credits.
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The tagline comes only from details and is shown in curly quotes when non-blank.
                details?.tagline?.takeIf { it.isNotBlank() }?.let { tagline ->
                    Text("“$tagline”", style = MaterialTheme.typography.bodySmall, color = EnigmaColors.textSecondary)
                }
                // Chips wrap onto new lines when they don't fit, with 8 dp between chips and 6 dp
                // between lines.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Rating and year each show only when non-blank after the details-then-source
                    // fallback.
                    if (rating.isNotBlank()) {
                        Text("★ $rating", color = EnigmaColors.gold, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                    if (year.isNotBlank()) {
                        Text(year, color = EnigmaColors.textSecondary, fontSize = 13.sp)
                    }
                    // Runtime has priority. For series without a runtime, the source episode count
                    // is shown when it is above zero; a null count is treated as zero.
                    if (runtime.isNotBlank()) {
                        Text(runtime, color = EnigmaColors.textSecondary, fontSize = 13.sp)
                    } else if (!isMovie && (sourceItem.episodesCount ?: 0) > 0) {
                        Text("${sourceItem.episodesCount} Episode", color = EnigmaColors.textSecondary, fontSize = 13.sp)
                    }
                    Surface(
                        color = EnigmaColors.primary.copy(alpha = 0.22f),
                        shape = RoundedCornerShape(2.dp),
                        border = BorderStroke(1.dp, EnigmaColors.primary),
                    ) {
                        hdBadge()
                    }
                    Surface(
                        color = Color.White.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(3.dp),
                    ) {
                        subtitleBadge()
                    }
                    // Type label chip, always shown, using the shared formatter on the raw type
                    // string.
                    Surface(
                        color = EnigmaColors.bgCardHover,
                        shape = RoundedCornerShape(3.dp),
                    ) {
                        Text(
                            formatMediaTypeLabel(sourceItem.type),
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Age rating chip, shown only when details give a non-blank value.
                    details?.ageRating?.takeIf { it.isNotBlank() }?.let { age ->
                        Surface(
                            color = Color.White.copy(alpha = 0.08f),
                            shape = RoundedCornerShape(3.dp),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.25f)),
                        ) {
                            Text(
                                age,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // The format chip is hidden when it repeats the type label, compared ignoring
                    // case, so the same word never appears twice.
                    details?.format?.takeIf { it.isNotBlank() && !it.equals(formatMediaTypeLabel(sourceItem.type), ignoreCase = true) }?.let { format ->
                        Surface(
                            color = Color.White.copy(alpha = 0.08f),
                            shape = RoundedCornerShape(3.dp),
                        ) {
                            Text(
                                format,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = EnigmaColors.textSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                // Airing countdown banner, shown only when the state carries a non-blank label.
                state.airingCountdownLabel.takeIf { it.isNotBlank() }?.let { countdown ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(4.dp),
                        color = EnigmaColors.primary.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, EnigmaColors.primary.copy(alpha = 0.42f)),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Small dot drawn before the countdown text.
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(EnigmaColors.primary),
                            )
                            Text(countdown, color = Color.White, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
                // Tapping the synopsis toggles between 5 and 25 visible lines; the text is
                // ellipsized at either limit.
                if (!synopsis.isNullOrBlank()) {
                    Text(
                        synopsis,
                        modifier = Modifier.clickable { showFullSynopsis = !showFullSynopsis },
                        style = MaterialTheme.typography.bodyMedium,
                        color = EnigmaColors.textSecondary,
                        maxLines = if (showFullSynopsis) 25 else 5,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The credits column is emitted only when at least one of cast, genres or studios
                // has content.
                if (cast.isNotEmpty() || genres.isNotEmpty() || studios.isNotBlank()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (cast.isNotEmpty()) {
                            Text(
                                buildAnnotatedString {
                                    // Each credit line is one annotated string, with a muted label
                                    // span followed by a lighter value span.
                                    withStyle(SpanStyle(color = EnigmaColors.textMuted)) { append("Pemeran: ") }
                                    withStyle(SpanStyle(color = Color(0xFFE5E5E5))) {
                                        // Only the first five cast members are listed, and a null
                                        // name becomes an empty entry between commas.
                                        append(cast.take(5).joinToString(", ") { it.name.orEmpty() })
                                    }
                                },
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                        }
                        if (genres.isNotEmpty()) {
                            Text(
                                buildAnnotatedString {
                                    withStyle(SpanStyle(color = EnigmaColors.textMuted)) { append("Genre: ") }
                                    withStyle(SpanStyle(color = Color(0xFFE5E5E5))) {
                                        append(genres.joinToString(", "))
                                    }
                                },
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                        }
                        if (studios.isNotBlank()) {
                            Text(
                                buildAnnotatedString {
                                    withStyle(SpanStyle(color = EnigmaColors.textMuted)) { append("Studio: ") }
                                    withStyle(SpanStyle(color = Color(0xFFE5E5E5))) { append(studios) }
                                },
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                        }
                    }
                }
            }
            // The divider belongs to the same list item as the metadata column, so it always
            // follows it.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                thickness = 1.dp,
                color = Color.White.copy(alpha = 0.08f),
            )
        }

        // The skeleton shows only while loading with no details yet. During a reload, such as a
        // season change, the existing details stay on screen.
        if (state.isLoading && details == null) {
            item {
                DetailSkeletonContent()
            }
        }

        // The horizontal cast rail lists every cast member, unlike the five names in the credits
        // line.
        if (cast.isNotEmpty()) {
            item {
                SectionHeaderRow("Pemeran Utama")
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The key includes the index, so cast entries with the same name and character
                    // still get distinct keys.
                    itemsIndexed(
                        items = cast,
                        key = { index, member -> "${index}_${member.name}_${member.character}" },
                    ) { _, member ->
                        Column(modifier = Modifier.width(86.dp)) {
                            Box(
                                modifier = Modifier
                                    .size(68.dp)
                                    .clip(CircleShape)
                                    .background(EnigmaColors.bgCard),
                            ) {
                                // With no fallback or error image, a missing or failed photo
                                // leaves the circle's card-colored background visible.
                                AsyncImage(
                                    model = member.profileUrl,
                                    contentDescription = member.name,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    fallback = null,
                                    error = null,
                                )
                            }
                            Spacer(modifier = Modifier.height(6.dp))
                            // Name and character are each single-line; null values show as empty
                            // text.
                            Text(
                                member.name.orEmpty(),
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                member.character.orEmpty(),
                                style = MaterialTheme.typography.labelSmall,
                                color = EnigmaColors.textMuted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(14.dp))
            }
        }

        // Season selector and episode list exist only for series whose details have loaded.
        if (!isMovie && details != null) {
            // The season selector appears only when there is more than one season.
            if (details.seasons.size > 1) {
                item {
                    SectionHeaderRow("Season")
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Seasons are keyed by number, so each season number must be unique within
                        // the list.
                        items(details.seasons, key = { it.seasonNumber }) { season ->
                            val isSelected = season.seasonNumber == state.selectedSeason
                            // Only the selected season shows a spinner and is disabled while
                            // loading, which blocks repeat requests for it; other seasons stay
                            // clickable.
                            val isRequesting = isSelected && state.isLoading
                            // The disabled colors reuse the enabled ones at lower alpha, so a
                            // loading selected season still looks selected.
                            Button(
                                onClick = { onSelectSeason(season.seasonNumber) },
                                enabled = !isRequesting,
                                shape = RoundedCornerShape(3.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isSelected) EnigmaColors.primary else Color(0xFF3B0A22),
                                    contentColor = if (isSelected) Color.White else EnigmaColors.textSecondary,
                                    disabledContainerColor = if (isSelected) EnigmaColors.primary.copy(alpha = 0.72f) else Color(0xFF3B0A22).copy(alpha = 0.72f),
                                    disabledContentColor = if (isSelected) Color.White.copy(alpha = 0.82f) else EnigmaColors.textSecondary.copy(alpha = 0.6f),
                                ),
                            ) {
                                if (isRequesting) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(14.dp),
                                        strokeWidth = 2.dp,
                                        color = EnigmaColors.primary,
                                    )
                                } else {
                                    Text(season.name.ifBlank { "Season ${season.seasonNumber}" }, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }

            // Episodes of the season currently held in details.
            val episodes = details.episodes
            if (episodes.isNotEmpty()) {
                // Ceiling division: 40 episodes give 1 batch, 41 give 2.
                val totalBatches = (episodes.size + EP_BATCH_SIZE - 1) / EP_BATCH_SIZE
                // Clamps a stale batch index to the valid range. Index 5 with 3 batches becomes 2,
                // and a negative index becomes 0.
                val safeBatchIndex = state.selectedBatchIndex.coerceIn(0, (totalBatches - 1).coerceAtLeast(0))
                // For batch 2 the start index is 80.
                val startIndex = safeBatchIndex * EP_BATCH_SIZE
                // The end index is capped at the list size, so the last batch of 95 episodes
                // covers indices 80 to 94.
                val currentBatch = episodes.subList(startIndex, minOf(episodes.size, startIndex + EP_BATCH_SIZE))
                item {
                    // The header count is the whole season's episode count, not the current batch
                    // size.
                    SectionHeaderRow("Episode (${episodes.size})")
                    // Batch chips appear only when there is more than one batch.
                    if (totalBatches > 1) {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chip labels use the first and last episode numbers in each batch,
                            // not list positions, so gaps in numbering show as they are.
                            items(totalBatches) { batchIndex ->
                                val batchStartEp = episodes[batchIndex * EP_BATCH_SIZE].episodeNumber
                                // The last index is clamped to the final episode, so the short
                                // tail batch labels correctly.
                                val batchEndEp = episodes[minOf(episodes.size - 1, (batchIndex + 1) * EP_BATCH_SIZE - 1)].episodeNumber
                                val isSelected = batchIndex == safeBatchIndex
                                // Tapping a chip only reports the index; the caller must update
                                // `selectedBatchIndex` for the list to change.
                                Surface(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .clickable { onSelectBatch(batchIndex) },
                                    shape = RoundedCornerShape(4.dp),
                                    color = if (isSelected) EnigmaColors.primary else EnigmaColors.bgCard,
                                    border = BorderStroke(1.dp, if (isSelected) EnigmaColors.primary else EnigmaColors.borderSubtle),
                                ) {
                                    Text(
                                        "$batchStartEp–$batchEndEp",
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                        style = MaterialTheme.typography.labelLarge,
                                        color = if (isSelected) Color.White else EnigmaColors.textSecondary,
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
                // Only the current batch is emitted. The key combines the season, episode number
                // and in-batch index, so duplicate episode numbers still get unique keys.
                itemsIndexed(
                    items = currentBatch,
                    key = { index, episode -> "ep_${details.currentSeason}_${episode.episodeNumber}_$index" },
                ) { index, episode ->
                    EpisodeRowCard(
                        item = episode,
                        fallbackImageUrl = backdrop.orEmpty(),
                        onClick = {
                            if (episode.released) {
                                // Plays with the season stored in details, which is the season
                                // these episodes belong to. `EpisodeRowCard` calls this only for
                                // released episodes, and the check above applies the same rule
                                // here.
                                onPlay(sourceItem, details.currentSeason, episode.episodeNumber, details)
                            }
                        },
                    )
                }
            }
        }

        // Similar titles reuse this screen's favorite toggle and pass the favorites list to the
        // rail.
        if (similar.isNotEmpty()) {
            item {
                Spacer(Modifier.height(16.dp))
                SectionHeaderRow("Koleksi Serupa")
                HorizontalMediaRail(similar, favorites, onOpenSimilar, onToggleFavorite)
            }
        }

        item(content = bottomSpacerItem)
    }
}

/**
 * Draws one episode as a tappable card: a thumbnail with a play or lock overlay, the title, a meta
 * line and an overview. Released episodes call `onClick`; unreleased ones are dimmed, drawn with
 * an amber border and marker, and show a toast instead. The toast includes the scheduled date when
 * `airDate` is non-blank. The thumbnail falls back to `fallbackImageUrl` when the episode has no
 * still.
 */
@Composable
internal fun EpisodeRowCard(item: EpisodeItem, fallbackImageUrl: String, onClick: () -> Unit) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(10.dp)
    // The whole card, including the click area, is drawn at 58% opacity for unreleased episodes.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .alpha(if (item.released) 1f else 0.58f)
            .clip(shape)
            .clickable {
                // Only released episodes reach the caller; other taps never leave this card.
                if (item.released) {
                    onClick()
                } else {
                    // The message includes the schedule only when an air date is present.
                    val msg = if (item.airDate.isNotBlank()) "Episode ${item.episodeNumber} belum rilis resmi (Jadwal: ${item.airDate})" else "Episode ${item.episodeNumber} belum dirilis resmi"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            },
        shape = shape,
        color = EnigmaColors.bgCard,
        border = BorderStroke(1.dp, if (item.released) EnigmaColors.borderSubtle else EnigmaColors.warningAmber.copy(alpha = 0.28f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The thumbnail has a fixed width and a 16:9 ratio, so every row's image box is the
            // same size.
            Box(
                modifier = Modifier
                    .width(116.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(EnigmaColors.bgCardHover),
            ) {
                AsyncImage(
                    model = item.stillUrl.ifBlank { fallbackImageUrl },
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The darker overlay on unreleased episodes makes the lock icon stand out more
                // than the play icon does.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = if (item.released) 0.25f else 0.65f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (item.released) Icons.Rounded.PlayArrow else Icons.Rounded.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = Color.White,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Episode ${item.episodeNumber}" + (if (item.name.isNotBlank() && item.name != "Episode ${item.episodeNumber}") " • ${item.name}" else ""),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (item.released) Color.White else EnigmaColors.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Released episodes with a date show the bare date. Unreleased ones get a showing
                // prefix, or a coming-soon text when there is no date. A released episode with no
                // date gets no date part.
                val dateLabel = if (item.airDate.isNotBlank()) {
                    if (item.released) item.airDate else "Tayang ${item.airDate}"
                } else if (!item.released) {
                    "Segera Tayang"
                } else {
                    null
                }
                // `listOfNotNull` drops the parts that are absent, and the rest are joined with
                // bullets. For example, a date plus a 24-minute duration reads as two parts.
                val metaParts = listOfNotNull(
                    dateLabel,
                    item.duration.takeIf { it.isNotBlank() },
                    item.rating.takeIf { it.isNotBlank() }?.let { "★ $it" },
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Unreleased episodes get the amber "BELUM RILIS" badge before the meta text.
                    if (!item.released) {
                        Surface(shape = RoundedCornerShape(4.dp), color = EnigmaColors.warningAmber.copy(alpha = 0.16f)) {
                            unreleasedBadge()
                        }
                    }
                    // The meta text is skipped when all parts are absent, and its color turns
                    // amber for unreleased episodes.
                    if (metaParts.isNotEmpty()) {
                        Text(
                            metaParts.joinToString(" • "),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (item.released) EnigmaColors.textMuted else EnigmaColors.warningAmber,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The overview shows only when non-blank, limited to two lines.
                if (item.overview.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        item.overview,
                        style = MaterialTheme.typography.bodyMedium,
                        color = EnigmaColors.textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
