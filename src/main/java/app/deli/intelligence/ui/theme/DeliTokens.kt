package app.deli.intelligence.ui.theme

import androidx.compose.runtime.Composable

/** Token entry point: `DeliTokens.colors.bg`, `DeliTokens.colors.bubbleOut`, ... */
object DeliTokens {
    /**
     * Reads the palette provided at this point in the tree, so only composable code can call it.
     */
    val colors: FcColors
        @Composable get() = LocalFcColors.current
}
