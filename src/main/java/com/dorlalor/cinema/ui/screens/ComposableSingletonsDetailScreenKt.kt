/*
 * Provides fixed pieces of composable content for a detail screen: small icon and text badges, the
 * inner content of an IMDb link button, and two lazy-list items for a loading spinner and a bottom
 * spacer. Each piece is a lambda held in a val of one object, so every read returns the same
 * lambda instance, and none of them takes parameters or holds state. The receiver types decide
 * where each piece can be used. The IMDb content needs RowScope, so it must be placed inside a
 * Row-based container such as a button's content slot. The loading and spacer pieces need
 * LazyItemScope, so they belong in a lazy list's item. The footer spacer's height is the
 * navigation-bar inset plus 20.dp, which keeps the last list row clear of the system bar.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlalor.cinema.ui.theme.EnigmaColors

object `ComposableSingletons$DetailScreenKt` {

    // Close icon
    @get:JvmName("getLambda\$_1703158647\$ENIGMA_app_release")
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Tutup",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    // IMDb button content: label followed by an "open in new" icon
    @get:JvmName("getLambda\$_628865773\$ENIGMA_app_release")
    internal val imdbButtonContent: @Composable RowScope.() -> Unit = {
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
    @get:JvmName("getLambda\$674756243\$ENIGMA_app_release")
    internal val hdBadge: @Composable () -> Unit = {
        Text(
            text = "HD",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            color = Color(0xFFFF4D4D),
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    // Subtitle badge
    @get:JvmName("getLambda\$47460490\$ENIGMA_app_release")
    internal val subtitleBadge: @Composable () -> Unit = {
        Text(
            text = "Sub Indo",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFFE5E5E5),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Loading indicator list item
    @get:JvmName("getLambda\$_1389064703\$ENIGMA_app_release")
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Box fills the row's width and aligns its content to the center, so the spinner
            // sits horizontally centered. The 24.dp padding on every side gives the item height
            // beyond the indicator itself. The color comes from EnigmaColors.Primary rather than
            // MaterialTheme, so changing the Material color scheme does not recolor this spinner.
            CircularProgressIndicator(color = EnigmaColors.Primary)
        }
    }

    // Footer spacer
    @get:JvmName("getLambda\$_404463202\$ENIGMA_app_release")
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .navigationBarsPadding()
                .height(20.dp)
        )
    }

    // "Not yet released" badge
    @get:JvmName("getLambda\$1683533924\$ENIGMA_app_release")
    internal val unreleasedBadge: @Composable () -> Unit = {
        Text(
            text = "BELUM RILIS",
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = EnigmaColors.WarningAmber,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
