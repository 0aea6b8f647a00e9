/*
 * Defines the app's text styles: a Material Typography that DeliTheme hands to MaterialTheme, plus
 * two standalone monospace styles for amounts. Those two use the "tnum" font feature so digits
 * take equal widths and columns of numbers line up. Within the Typography, only displayLarge uses
 * the monospace family; the other roles set here use the default family. Roles that are not set
 * keep Material's defaults.
 */
package app.deli.intelligence.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Sans resolves to the platform default family, Mono to the system monospace.
private val Sans = FontFamily.Default
/**
 * Neither family loads a bundled font, so the glyphs come from whatever the device provides.
 */
private val Mono = FontFamily.Monospace

/**
 * Body and large label styles use a 1.5 line-height ratio (15.sp gives 22.5.sp). The displayLarge
 * letterSpacing of -0.34.sp is 1% of its 34.sp size.
 */
val FcTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = Mono, fontSize = 34.sp, lineHeight = 36.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = (-0.34).sp,
    ),
    titleLarge = TextStyle(fontFamily = Sans, fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontFamily = Sans, fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontFamily = Sans, fontSize = 15.sp, lineHeight = 22.5.sp, fontWeight = FontWeight.Normal),
    bodyMedium = TextStyle(fontFamily = Sans, fontSize = 13.sp, lineHeight = 19.sp, fontWeight = FontWeight.Normal),
    bodySmall = TextStyle(fontFamily = Sans, fontSize = 12.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal),
    labelLarge = TextStyle(fontFamily = Sans, fontSize = 15.sp, lineHeight = 22.5.sp, fontWeight = FontWeight.SemiBold),
    labelSmall = TextStyle(fontFamily = Sans, fontSize = 11.sp, lineHeight = 15.sp, fontWeight = FontWeight.Medium),
)

// Tabular-figure monospace for amounts.
val FcMono = TextStyle(
    fontFamily = Mono, fontSize = 13.sp, lineHeight = 19.sp, fontWeight = FontWeight.Medium,
    fontFeatureSettings = "tnum",
)

// Larger tabular-figure monospace for prominent amounts.
val FcMonoAmount = TextStyle(
    fontFamily = Mono, fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold,
    fontFeatureSettings = "tnum",
)
