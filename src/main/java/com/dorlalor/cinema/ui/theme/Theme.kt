/*
 * The app's one colour set and type: dark backgrounds, a rose accent and Plus Jakarta Sans from
 * res/font. EnigmaTheme hands them to Material 3 so the stock components match the screens.
 */
package com.dorlalor.cinema.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dorlalor.cinema.R

/**
 * Raw palette as 0xAARRGGBB values. Only some of these feed enigmaColorScheme below; gold,
 * warningAmber, successGreen, infoBlue, bgCardHover and textMuted reach the screens only where
 * code names EnigmaColors directly. borderSubtle is white at alpha 0x1F, which is 31/255, or about
 * 12% opacity.
 */
object EnigmaColors {
    val primary = Color(0xFFE11D48)
    val primaryHover = Color(0xFFF43F5E)
    val bg = Color(0xFF0F0F0F)
    val bgAlt = Color(0xFF141414)
    val bgCard = Color(0xFF1E1E1E)
    val bgCardHover = Color(0xFF2A2A2A)
    val borderSubtle = Color(0x1FFFFFFF)
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFFD1D5DB)
    val textMuted = Color(0xFF8E8E8E)
    val gold = Color(0xFFFBBF24)
    val warningAmber = Color(0xFFF59E0B)
    val successGreen = Color(0xFF10B981)
    val infoBlue = Color(0xFF3B82F6)
}

/**
 * Five weight files, from Normal to ExtraBold. When text asks for a weight with no file here, such
 * as Light or Black, Compose matches it to the closest of these five.
 */
val plusJakartaSans = FontFamily(
    Font(R.font.plus_jakarta_sans_regular, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium),
    Font(R.font.plus_jakarta_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold),
    Font(R.font.plus_jakarta_sans_extrabold, FontWeight.ExtraBold),
)

/**
 * Maps the palette onto Material 3 roles. secondary reuses the hover rose, and outline gets the
 * translucent border. Roles not named here, such as tertiary or error, keep darkColorScheme's own
 * defaults.
 */
private val enigmaColorScheme = darkColorScheme(
    primary = EnigmaColors.primary,
    onPrimary = Color.White,
    secondary = EnigmaColors.primaryHover,
    background = EnigmaColors.bg,
    onBackground = EnigmaColors.textPrimary,
    surface = EnigmaColors.bgAlt,
    onSurface = EnigmaColors.textPrimary,
    surfaceVariant = EnigmaColors.bgCard,
    onSurfaceVariant = EnigmaColors.textSecondary,
    outline = EnigmaColors.borderSubtle,
)

/**
 * Starts from the stock Typography and copies each of its fifteen styles with only fontFamily
 * changed, so sizes, line heights and weights stay Material's defaults. A style left out of this
 * list would fall back to the default font, not Plus Jakarta Sans.
 */
private val enigmaTypography = Typography().let { t ->
    Typography(
        displayLarge = t.displayLarge.copy(fontFamily = plusJakartaSans),
        displayMedium = t.displayMedium.copy(fontFamily = plusJakartaSans),
        displaySmall = t.displaySmall.copy(fontFamily = plusJakartaSans),
        headlineLarge = t.headlineLarge.copy(fontFamily = plusJakartaSans),
        headlineMedium = t.headlineMedium.copy(fontFamily = plusJakartaSans),
        headlineSmall = t.headlineSmall.copy(fontFamily = plusJakartaSans),
        titleLarge = t.titleLarge.copy(fontFamily = plusJakartaSans),
        titleMedium = t.titleMedium.copy(fontFamily = plusJakartaSans),
        titleSmall = t.titleSmall.copy(fontFamily = plusJakartaSans),
        bodyLarge = t.bodyLarge.copy(fontFamily = plusJakartaSans),
        bodyMedium = t.bodyMedium.copy(fontFamily = plusJakartaSans),
        bodySmall = t.bodySmall.copy(fontFamily = plusJakartaSans),
        labelLarge = t.labelLarge.copy(fontFamily = plusJakartaSans),
        labelMedium = t.labelMedium.copy(fontFamily = plusJakartaSans),
        labelSmall = t.labelSmall.copy(fontFamily = plusJakartaSans),
    )
}

@Composable
fun EnigmaTheme(content: @Composable () -> Unit) {
    // Only composables inside content that read MaterialTheme.colorScheme or typography get these
    // values. Anything composed outside this call sees Material's defaults.
    MaterialTheme(colorScheme = enigmaColorScheme, typography = enigmaTypography, content = content)
}
