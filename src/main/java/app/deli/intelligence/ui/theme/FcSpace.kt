package app.deli.intelligence.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing + sizing rhythm (dp).
 */
object FcSpace {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    val xxl = 32.dp

    // density anchors
    /** Screen edge inset. */
    val screenH = 16.dp
    /**
     * This is a plain Float, not dp. Multiply it by the available width, for example 360dp × 0.76
     * ≈ 274dp.
     */
    val bubbleMaxWidth = 0.76f          // fraction of available width
    val rowConversation = 72.dp         // conversation row
    val rowMember = 64.dp               // member row
    val touchMin = 48.dp                // minimum touch target
    val composerHeight = 56.dp
    val composerInput = 40.dp

    // media
    val mediaMaxW = 220.dp
    val mediaMaxH = 280.dp
}
