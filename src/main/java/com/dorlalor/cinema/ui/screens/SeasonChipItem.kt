/*
 * Draws one season entry of a lazy list as a clickable card, white when its season number equals
 * the state's selected season. invoke folds change flags for the scope and index into a dirty mask
 * and may skip all work; otherwise it reads the season, reuses or rebuilds a remembered click
 * action, and wraps SeasonCardContent in a Surface.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.core.model.SeasonItem
import com.dorlalor.cinema.ui.DetailUiState
import com.dorlalor.cinema.ui.theme.EnigmaColors

private class SeasonChipItem(
    private val items: List<Any?>,
    private val state: DetailUiState,
    private val onSelectSeason: (Int) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller passes no change bits for the scope, the composer is asked instead: 4
        // means changed, 2 means unchanged.
        if ((changed and 0b0110) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }

        // The index works the same way with 32 for changed and 16 for unchanged, so an unchanged
        // scope and index add bits 2 and 16.
        if ((changed and 0b110000) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when the masked bits equal 2+16+128 with bit 0 clear and the composer is
        // skipping; returning here is fine because no group has been started yet.
        if ((dirty and 0b10010011) == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")

        // Every entry of items must be a SeasonItem, or this cast throws.
        val season = items[index] as SeasonItem
        composer.startReplaceGroup(-1699059977)
        sourceInformation(composer, "C*558@28055L34,559@28120L473,552@27612L981:DetailScreen.kt#cdjwas")
        val selected = season.seasonNumber == state.selectedSeason
        val shape = RoundedCornerShape(4.dp)

        // Click handler is remembered per callback and season
        sourceInformationMarkerStart(composer, -1717360756, "CC(remember):DetailScreen.kt#9igjgp")
        val invalid = composer.changed(onSelectSeason) or composer.changedInstance(season)
        var remembered = composer.rememberedValue()
        // Empty means nothing is stored yet, so the action is built here as well.
        if (invalid || remembered === Composer.Empty) {
            remembered = SeasonSelectAction(onSelectSeason, season)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)

        // invoke is the compiled form of a composable item lambda, so the card is built as a
        // composable lambda and run with this composer.
        val card: @Composable () -> Unit = {
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(onClick = onClick),
                shape = shape,
                color = if (selected) Color.White else EnigmaColors.bgCard,
                border = androidx.compose.foundation.BorderStroke(
                    1.dp,
                    if (selected) Color.White else EnigmaColors.borderSubtle
                )
            ) {
                SeasonLabel(season, selected)()
            }
        }
        @Suppress("UNCHECKED_CAST")
        (card as (Composer, Int) -> Unit)(composer, 0)
        // Closes the group opened before reading the season; both calls must run on every call
        // that is not skipped.
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
