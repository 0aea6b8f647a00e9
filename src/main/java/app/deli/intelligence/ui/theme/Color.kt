/*
 * Defines the two fixed palettes, dark and light, as FcColors values, and a static composition
 * local that carries whichever palette is active down the Compose tree. Composables read it
 * through DeliTokens.colors, which returns LocalFcColors.current. The light palette gives negative
 * and dangerStrong the same color, while the dark palette gives them different ones.
 */
package app.deli.intelligence.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Dark palette.
val FcDark = FcColors(
    bg = Color(0xFF0A0B0D),
    surface = Color(0xFF121418),
    raised = Color(0xFF191C22),
    sunken = Color(0xFF0D0F12),
    bubbleOut = Color(0xFF2A2113),
    border = Color(0xFF262A32),
    ink = Color(0xFFEDEFF2),
    inkMuted = Color(0xFF9AA1AC),
    inkDim = Color(0xFF6B7280),
    brand = Color(0xFFF5B544),
    brandPressed = Color(0xFFD99A2B),
    positive = Color(0xFF2ED47A),
    negative = Color(0xFFF0616D),
    dangerStrong = Color(0xFFC4293A),
    rpSurface = Color(0xFF2B1411),
    rpBorder = Color(0xFF4A231C),
    rpGold = Color(0xFFF0B34E),
    chipBg = Color(0xFF1B2A22),
    chipInk = Color(0xFF6EE7A7),
    isDark = true,
)

// Light palette.
val FcLight = FcColors(
    bg = Color(0xFFF5F5F2),
    surface = Color(0xFFFFFFFF),
    raised = Color(0xFFFFFFFF),
    sunken = Color(0xFFEFEFEA),
    bubbleOut = Color(0xFFFBEFD5),
    border = Color(0xFFD6D6CD),
    ink = Color(0xFF14161A),
    inkMuted = Color(0xFF4E5663),
    inkDim = Color(0xFF5A6270),
    brand = Color(0xFFA2620A),
    brandPressed = Color(0xFF8A5208),
    positive = Color(0xFF128A4C),
    negative = Color(0xFFC4293A),
    dangerStrong = Color(0xFFC4293A),
    rpSurface = Color(0xFFFBEAE4),
    rpBorder = Color(0xFFE9C9BC),
    rpGold = Color(0xFF9A5B00),
    chipBg = Color(0xFFE6F5EC),
    chipInk = Color(0xFF12724A),
    isDark = false,
)

/**
 * If no provider supplies a palette, reads get FcDark. Because the local is static, providing a
 * different palette recomposes the whole provided subtree rather than tracking individual reads.
 */
val LocalFcColors = staticCompositionLocalOf { FcDark }
