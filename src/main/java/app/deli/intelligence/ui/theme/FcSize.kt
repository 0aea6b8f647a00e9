/*
 * Fixed dp sizes for avatars, icons, icon buttons and badges, where avatarRow, avatarGroup and
 * iconBtn all use 44.dp.
 */
package app.deli.intelligence.ui.theme

import androidx.compose.ui.unit.dp

/** Fixed component sizes. */
object FcSize {
    val avatarMsg = 36.dp
    val avatarRow = 44.dp
    val avatarGroup = 44.dp
    val avatarGroupLarge = 64.dp
    val iconSm = 16.dp
    val icon = 20.dp
    val iconBtn = 44.dp
    val badgeHeight = 18.dp
}
