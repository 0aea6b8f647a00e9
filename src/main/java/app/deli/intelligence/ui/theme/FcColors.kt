/*
 * Lists every color role a palette must supply, plus an isDark flag saying which palette it is.
 */
package app.deli.intelligence.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * No field has a default, so a new role must be added to both FcDark and FcLight.
 */
data class FcColors(
    // canvas & surfaces
    val bg: Color,
    val surface: Color,
    val raised: Color,
    val sunken: Color,
    val bubbleOut: Color,
    val border: Color,

    // ink
    val ink: Color,
    val inkMuted: Color,
    val inkDim: Color,

    // brand
    val brand: Color,
    val brandPressed: Color,
    val positive: Color,
    val negative: Color,
    val dangerStrong: Color,

    // red packet
    val rpSurface: Color,
    val rpBorder: Color,
    val rpGold: Color,

    // chip
    val chipBg: Color,
    val chipInk: Color,

    val isDark: Boolean,
)
