/*
 * Font sizes in sp, which scale with the system font setting, unlike dp.
 */
package app.deli.intelligence.ui.theme

import androidx.compose.ui.unit.sp

/**
 * Type scale (sp).
 */
object FcType {
    val displayAmount = 34.sp
    val titleLg = 20.sp
    val title = 17.sp
    val body = 15.sp
    val caption = 12.sp
    val micro = 11.sp
    val addr = 13.sp       // address text
}
