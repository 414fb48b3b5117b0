/*
 * Shared building blocks of the browsing screens: the poster card, the horizontal and top-ten
 * rails built from their item pieces, section headers, the home billboard pager and the header
 * with the main tabs and the search icon. Favourites are matched everywhere by a "type_id" key.
 */
package com.dorlalor.cinema.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorlalor.cinema.R
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.MainNavTab
import com.dorlalor.cinema.ui.theme.EnigmaColors

/** Search icon of the header. Only this icon has a contentDescription ("Cari"). */
private val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, contentDescription = "Cari", tint = EnigmaColors.textPrimary)
}

/** "Putar" button content: a 20.dp black play icon, a 6.dp gap and a bold label. */
private val playButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color.Black,
    )
    Spacer(Modifier.width(6.dp))
    Text("Putar", color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/** "Selengkapnya" button content: same layout as the play content with an 18.dp white icon. */
private val infoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.Info,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White,
    )
    Spacer(Modifier.width(6.dp))
    Text("Selengkapnya", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/** Display label of a media type: "movie" gives "Film", "tv" and "series" give "Series". */
fun formatMediaTypeLabel(type: String): String = when (type) {
    "movie" -> "Film"
    "anime" -> "Anime"
    "drakor" -> "Drakor"
    "drachin" -> "Drachin"
    "tv", "series" -> "Series"
    else -> type.replaceFirstChar { it.uppercase() }
}

/**
 * Poster card: a 2:3 poster (or [cardHeight] tall) with a favourite toggle in its corner, an
 * optional eyebrow badge and progress bar, then the title and a subtitle line (year and type
 * unless [subtitle] is given). The card is [width] wide unless the modifier sizes it.
 */
@Composable
fun MediaPosterCard(
    item: MediaItem,
    isFavorite: Boolean = false,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 120.dp,
    cardHeight: Dp? = null,
    progress: Int? = null,
    subtitle: String? = null,
    eyebrow: String? = null,
    showId: Boolean = false,
) {
    // The caller's modifier comes before width, so a size it sets is applied first and wins over
    // [width]. Clipping before clickable keeps the press ripple inside the rounded corners. The
    // whole card, title lines included, opens the item.
    Column(modifier = modifier.width(width).clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick)) {
        // A fixed [cardHeight] overrides the 2:3 ratio. Otherwise the height follows the width:
        // the default 120.dp gives a 180.dp poster. The second clip rounds the image corners,
        // which the outer clip alone would not do at the bottom edge.
        Box(
            modifier = (if (cardHeight != null) Modifier.fillMaxWidth().height(cardHeight) else Modifier.fillMaxWidth().aspectRatio(2f / 3f))
                .clip(RoundedCornerShape(6.dp))
                .background(EnigmaColors.bgCard),
        ) {
            // Takes the poster and falls back to the backdrop when the poster is blank. Crop fills
            // the whole box and cuts off whatever overhangs the 2:3 frame.
            AsyncImage(
                model = item.poster.ifBlank { item.backdrop },
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The outer padding sets the badge 6.dp in from the top-left corner. The background
            // comes before the inner padding, so the primary-coloured pill is drawn around the
            // text plus 5.dp by 1.dp.
            if (eyebrow != null) {
                Text(
                    eyebrow,
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                        .background(EnigmaColors.primary, RoundedCornerShape(3.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The favourite button has its own clickable, and a nested clickable consumes the tap.
            // Toggling the favourite therefore does not also fire the card's onClick. The
            // translucent black circle keeps the icon readable over bright posters.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(5.dp).size(26.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable(onClick = onToggleFavorite),
                contentAlignment = Alignment.Center,
            ) {
                // The icon and its spoken description both show what a tap will do: Check with
                // "remove" when already a favourite, Add with "add" otherwise.
                Icon(
                    if (isFavorite) Icons.Rounded.Check else Icons.Rounded.Add,
                    contentDescription = if (isFavorite) "Hapus dari Daftar Saya" else "Tambah ke Daftar Saya",
                    modifier = Modifier.size(16.dp),
                    tint = if (isFavorite) EnigmaColors.gold else Color.White,
                )
            }
            // Progress is a percentage clamped to 0..100 before it becomes a width fraction. For
            // example, 45 fills 0.45 of the bar, 150 fills it completely and -5 leaves only the
            // 25% white track.
            if (progress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.25f))) {
                    Box(Modifier.fillMaxWidth(progress.coerceIn(0, 100) / 100f).height(3.dp).background(EnigmaColors.primary))
                }
            }
        }
        // The gap separates the poster box from the text lines below it.
        Spacer(Modifier.height(6.dp))
        // A single line with an ellipsis keeps every card in a rail the same height, whatever the
        // title length.
        Text(
            item.title,
            style = MaterialTheme.typography.labelLarge,
            color = EnigmaColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // An explicit [subtitle] replaces the default. The default drops blank parts before
        // joining: year "2021" with type "tv" gives "2021 • Series", and a blank year gives just
        // "Series".
        Text(
            subtitle ?: listOf(item.year, formatMediaTypeLabel(item.type)).filter { it.isNotBlank() }.joinToString(" • "),
            style = MaterialTheme.typography.labelSmall,
            color = EnigmaColors.textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The id line is added only on request, so by default the card has two text lines.
        if (showId) {
            Text("#${item.id}", style = MaterialTheme.typography.labelSmall, color = EnigmaColors.textMuted, maxLines = 1)
        }
    }
}

/** Section title with an optional action text on the right; the text is clickable when [onActionClick] is given. */
@Composable
fun SectionHeaderRow(
    title: String,
    actionText: String? = null,
    onActionClick: (() -> Unit)? = null,
) {
    // SpaceBetween pushes the action text to the right edge, whatever the title's length.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take only the space the action text leaves. A long title is
        // cut off with an ellipsis instead of pushing the action off screen.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            style = MaterialTheme.typography.titleLarge,
            color = EnigmaColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Without [actionText] the row holds only the title.
        if (actionText != null) {
            // Both branches pad by 4.dp, so the layout is the same whether or not the text is
            // clickable. When it is clickable, the padding comes after clickable and so enlarges
            // the touch area. Without a handler the text is muted to show it is inert.
            Text(
                actionText,
                modifier = if (onActionClick != null) Modifier.clip(RoundedCornerShape(4.dp)).clickable(onClick = onActionClick).padding(4.dp) else Modifier.padding(4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = if (onActionClick != null) EnigmaColors.primary else EnigmaColors.textMuted,
            )
        }
    }
}

/** A horizontal row of poster cards, keyed by index, type and id. */
@Composable
fun HorizontalMediaRail(
    items: List<MediaItem>,
    favorites: List<MediaItem>,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
) {
    // Favourites become a set of "type_id" strings, built once per composition. Membership checks
    // for each card are then lookups, not list scans.
    val favKeys = favorites.map { "${it.type}_${it.id}" }.toSet()
    val itemContent = HorizontalMediaRailItemContent(items, favKeys, onOpenDetails, onToggleFavorite)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The index is part of the key. An item that appears twice in the list still gets two
        // distinct keys, which lazy lists require.
        items(
            count = items.size,
            key = HorizontalMediaRailItemKey(items) { index, item -> "${index}_${item.type}_${item.id}" },
            contentType = HorizontalMediaRailContentType(items),
            itemContent = itemContent,
        )
    }
}

/** The first ten items with their rank digits behind the posters. */
@Composable
fun Top10MediaRail(
    items: List<MediaItem>,
    favorites: List<MediaItem>,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
) {
    // Only the first ten items are used. A shorter list gives a shorter rail, and an empty one an
    // empty row.
    val top = items.take(10)
    // The favourite set is built in the same "type_id" form as in HorizontalMediaRail.
    val rankItem = Top10MediaRailItem(top, favorites.map { "${it.type}_${it.id}" }.toSet(), onOpenDetails, onToggleFavorite)
    // Spacing is 4.dp here against 10.dp in the plain rail.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The key lambda is given the trimmed list, so keys and count both cover the same ten
        // items at most. Each slot hands its LazyItemScope and index to rankItem.
        items(
            count = top.size,
            key = HorizontalMediaRailItemKey(top) { index, item -> "top_${index}_${item.type}_${item.id}" },
            contentType = HorizontalMediaRailContentType(top),
        ) { index -> rankItem(this, index) }
    }
}

/** Full-width billboard pages with backdrop, title, synopsis, play, details and favourite buttons. */
@Composable
fun HeroBillboardPager(
    heroItems: List<MediaItem>,
    isFavorite: (MediaItem) -> Boolean,
    onPlay: (MediaItem) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
) {
    // The page count is read from heroItems.size through the lambda. An empty list gives a pager
    // with no pages, so the content lambda is never called.
    val pagerState = rememberPagerState { heroItems.size }
    // The 420.dp height matches the first block of HomeHeroLoadingSkeleton, so the layout does not
    // jump when loading ends.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(420.dp)) { page ->
        val item = heroItems[page]
        // Tapping anywhere on the page opens details. The buttons below handle their own taps.
        Box(Modifier.fillMaxSize().clickable { onOpenDetails(item) }) {
            // This is the reverse of the poster card: the wide backdrop is preferred and the
            // poster is only the fallback.
            AsyncImage(
                model = item.backdrop.ifBlank { item.poster },
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The top half stays transparent and then fades to the screen background. The white
            // text at the bottom becomes readable, and the page blends into the rails below.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0f to Color.Transparent, 0.5f to Color.Transparent, 1f to EnigmaColors.bg),
                ),
            )
            // The column is drawn after the gradient and so sits on top of it.
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spacer is added only with the synopsis, so a page without one has no extra
                // gap under the title.
                if (item.synopsis.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        item.synopsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = EnigmaColors.textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A white button with black content matches the colours set in
                    // playButtonContent.
                    Button(
                        onClick = { onPlay(item) },
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = playButtonContent,
                    )
                    // A translucent white container sits behind the white content of
                    // infoButtonContent.
                    Button(
                        onClick = { onOpenDetails(item) },
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.22f)),
                        content = infoButtonContent,
                    )
                    // Favourite state comes from the caller's predicate for each page, not from a
                    // precomputed key set as in the rails.
                    val fav = isFavorite(item)
                    IconButton(onClick = { onToggleFavorite(item) }) {
                        Icon(
                            if (fav) Icons.Rounded.Check else Icons.Rounded.Add,
                            contentDescription = if (fav) "Hapus dari Daftar Saya" else "Tambah ke Daftar Saya",
                            tint = if (fav) EnigmaColors.gold else Color.White,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Header with the logo, a row of the main tabs (the selected one underlined) and the search
 * icon. Nothing is drawn while [visible] is false; [centerInContent] centres the tab row.
 */
@Composable
fun EnigmaDesktopNavHeader(
    selected: MainNavTab,
    onSelect: (MainNavTab) -> Unit,
    visible: Boolean,
    centerInContent: Boolean,
    onOpenSearch: () -> Unit = {},
) {
    // The early return composes nothing at all, so a hidden header takes no space and paints no
    // background or status bar padding.
    if (!visible) return
    // SEARCH is kept out of the tab row because search is reached through the icon button at the
    // end of the header.
    val tabs = MainNavTab.entries.filter { it != MainNavTab.SEARCH }
    val tabContent = EnigmaDesktopNavHeaderItemContent(tabs, selected, onSelect)
    Row(
        modifier = Modifier.fillMaxWidth().background(EnigmaColors.bgAlt).statusBarsPadding()
            .padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.enigma_logo),
            contentDescription = "ENIGMA",
            modifier = Modifier.height(22.dp),
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the tabs all the width between the logo and the search icon. The tab
        // row scrolls when the tabs do not fit. With centering, spacedBy still keeps 18.dp between
        // tabs.
        LazyRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = if (centerInContent) Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally) else Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabs are keyed by their enum name, which is unique for each entry. The key lambda
            // receives the tab as Any and casts it back to MainNavTab.
            items(
                count = tabs.size,
                key = NavHeaderItemKey({ (it as MainNavTab).name }, tabs),
                contentType = NavHeaderItemContentType(NavHeaderDefaultContentType, tabs),
                itemContent = tabContent,
            )
        }
        // This is the only way to search from the header, since the SEARCH tab is left out of the
        // row.
        IconButton(onClick = onOpenSearch, content = searchIcon)
    }
}

/** Placeholder for the home billboard and the first rail while the catalog loads. */
@Composable
fun HomeHeroLoadingSkeleton() {
    // Each block copies the size of the real content it stands for.
    Column(Modifier.fillMaxWidth()) {
        // The 420.dp block has the same height as HeroBillboardPager.
        Box(Modifier.fillMaxWidth().height(420.dp).background(EnigmaColors.bgCard))
        Spacer(Modifier.height(18.dp))
        // A 180.dp by 18.dp bar stands in for a section title.
        Box(Modifier.padding(horizontal = 16.dp).width(180.dp).height(18.dp).background(EnigmaColors.bgCard, RoundedCornerShape(4.dp)))
        Spacer(Modifier.height(10.dp))
        // This row uses the same 16.dp side padding and 10.dp spacing as HorizontalMediaRail.
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            repeat(4) {
                // Each placeholder has the default 120.dp width and 2:3 ratio of MediaPosterCard,
                // which makes it 180.dp tall.
                Box(Modifier.width(120.dp).aspectRatio(2f / 3f).background(EnigmaColors.bgCard, RoundedCornerShape(6.dp)))
            }
        }
    }
}
