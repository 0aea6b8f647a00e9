/*
 * Corner radii in dp.
 */
package app.deli.intelligence.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii. */
object FcRadius {
    val xs = 6.dp
    val sm = 10.dp
    val md = 14.dp
    val lg = 18.dp
    val xl = 24.dp
    /**
     * Rounded corner shapes clamp a radius to half the shorter side, so 999.dp gives fully rounded
     * ends.
     */
    val pill = 999.dp
    val bubbleTail = 6.dp
    val avatarTile = 14.dp
    val avatarTileLarge = 20.dp
    val media = 10.dp
}
