/*
 * Holds fixed, parameter-free composable content for the video player screen: a server-selection
 * status message, button labels, control-bar icons, and small icon-and-text rows for the lock
 * banner, back action, subtitle upload and a language badge. Each entry is a val on a singleton,
 * so each lambda instance is created once and reused instead of being rebuilt on every
 * recomposition. Plain `() -> Unit` entries suit generic slots such as icon buttons or text-field
 * placeholders. `RowScope.() -> Unit` entries match the row receiver that Material3 buttons give
 * their content. None takes parameters or reads state, so their look depends only on MaterialTheme
 * typography and EnigmaColors.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.ui.theme.EnigmaColors

/**
 * The object holds no mutable state; every member is initialized once, when the object is first
 * accessed.
 */
object PlayerScreenComposableSingletons {
    /**
     * The text draws no background itself, so the 14dp by 7dp padding only insets it within
     * whatever container hosts this slot.
     */
    val serverLoadingMessage: @Composable (() -> Unit) = @Composable {
        Text(
                        "Memverifikasi & memilih server tercepat...",
                        color = Color.White,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                        style = MaterialTheme.typography.labelLarge
                    )
    }

    /**
     * Black icon and text rely on a light button background supplied by the caller; the 4dp Spacer
     * is the only gap, since the enclosing row decides any other arrangement.
     */
    val skipIntroContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Rounded.SkipNext, null, modifier = Modifier.size(18.dp), tint = Color.Black)
        Spacer(Modifier.width(4.dp))
        Text("Lewati Intro", color = Color.Black, style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Same layout as the intro-skip content, differing only in the label, so size or spacing
     * changes should go to both to keep the two buttons matching.
     */
    val skipOutroContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Rounded.SkipNext, null, modifier = Modifier.size(18.dp), tint = Color.Black)
        Spacer(Modifier.width(4.dp))
        Text("Lewati Outro", color = Color.Black, style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Uses labelMedium like the play label below, so the cancel and play pair reads at equal
     * weight and differs only in color.
     */
    val cancelNextEpisodeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Batal", color = EnigmaColors.textSecondary, style = MaterialTheme.typography.labelMedium)
    }

    val playNextEpisodeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Putar", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }

    /**
     * The open-lock icon carries a content description, so screen readers announce the unlock
     * action while the text tells sighted users to tap.
     */
    val lockedBannerContent: @Composable (() -> Unit) = @Composable {
        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Rounded.LockOpen, "Buka Kunci", modifier = Modifier.size(18.dp), tint = Color.White)
                            Spacer(Modifier.width(6.dp))
                            Text("Layar Terkunci • Ketuk Buka", color = Color.White, style = MaterialTheme.typography.labelLarge)
                        }
    }

    /**
     * spacedBy(5.dp) supplies the icon-to-text gap instead of a Spacer, so any child added to this
     * row gets the same 5dp gap automatically.
     */
    val backButtonContent: @Composable (() -> Unit) = @Composable {
        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.AutoMirrored.Rounded.ArrowBack,
                                "Kembali",
                                modifier = Modifier.size(16.dp),
                                tint = Color.White
                            )
                            Text(
                                "Kembali",
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
    }

    /**
     * With no size modifier, Icon's default size applies, and the content description is the only
     * label accessibility services receive.
     */
    val lockIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Rounded.Lock, "Kunci Layar", tint = Color.White)
    }

    val pipIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Rounded.PictureInPictureAlt, "PiP", tint = Color.White)
    }

    /**
     * At 30dp, the seek icons are larger than the 14 to 18dp icons elsewhere in this object; the
     * descriptions name the 10-second step the glyph shows.
     */
    val rewindIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Rounded.Replay10, "Mundur 10d", modifier = Modifier.size(30.dp), tint = Color.White)
    }

    val forwardIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Rounded.Forward10, "Maju 10d", modifier = Modifier.size(30.dp), tint = Color.White)
    }

    val chooseServerLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Pilih Server", color = Color.White)
    }

    /**
     * The icon has no tint, so it takes the current content color from the surrounding button,
     * while the text is forced to white.
     */
    val retryContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Rounded.Refresh, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Coba Lagi", color = Color.White)
    }

    val closeIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Rounded.Close, "Tutup", tint = Color.White)
    }

    val uploadSubtitleContent: @Composable (() -> Unit) = @Composable {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        // The description is null because the adjacent text already names the
                        // action; the listed extensions are only a label, and no file filtering
                        // happens here.
                        Icon(Icons.Rounded.UploadFile, contentDescription = null, modifier = Modifier.size(15.dp), tint = EnigmaColors.infoBlue)
                        Spacer(Modifier.width(4.dp))
                        Text("Upload .srt/.vtt/.ass", color = EnigmaColors.infoBlue, style = MaterialTheme.typography.labelMedium)
                    }
    }

    /**
     * Like the retry icon, this untinted icon inherits the button's content color.
     */
    val acousticSyncContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Sync Audio", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }

    /**
     * Placeholder for the subtitle search field; the muted color keeps it distinct from text the
     * user types.
     */
    val subtitleSearchPlaceholder: @Composable (() -> Unit) = @Composable {
        Text("Cari judul / rilis subtitle...", color = EnigmaColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }

    val subtitleSearchContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Cari", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }

    /**
     * Gold language badge; the 14dp icon, 3dp gap and labelSmall text are the smallest sizes in
     * this object, which keeps the badge compact.
     */
    val indoBadge: @Composable (() -> Unit) = @Composable {
        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Rounded.Translate, contentDescription = null, modifier = Modifier.size(14.dp), tint = EnigmaColors.gold)
                            Spacer(Modifier.width(3.dp))
                            Text("Indo", color = EnigmaColors.gold, style = MaterialTheme.typography.labelSmall)
                        }
    }
}
