/*
 * Builds the app's Material 3 theme from one of two palettes, FcDark or FcLight, chosen by
 * darkTheme. The chosen palette's roles fill a Material color scheme, and the same palette is also
 * published through LocalFcColors, so Material components and custom code always read the same
 * mode. Outside edit mode, a side effect makes the window's status and navigation bars transparent
 * and sets their icon contrast to match the theme.
 */
package app.deli.intelligence.ui.theme

import android.app.Activity
import android.graphics.Color
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** App M3 theme. Status and navigation bars are drawn transparent (edge-to-edge). */
@Composable
fun DeliTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Picked once so the colour scheme below and the LocalFcColors value at the end come from the
    // same palette.
    val fc = if (darkTheme) FcDark else FcLight
    // The two branches differ in two places: dark maps onPrimary to bg and surfaceVariant to
    // raised, while light uses surface and sunken. Roles not named keep the builder's defaults.
    val colorScheme = if (darkTheme) darkColorScheme(
        primary = fc.brand,
        onPrimary = fc.bg,
        background = fc.bg,
        onBackground = fc.ink,
        surface = fc.surface,
        onSurface = fc.ink,
        surfaceVariant = fc.raised,
        onSurfaceVariant = fc.inkMuted,
        outline = fc.border,
        error = fc.negative,
    ) else lightColorScheme(
        primary = fc.brand,
        onPrimary = fc.surface,
        background = fc.bg,
        onBackground = fc.ink,
        surface = fc.surface,
        onSurface = fc.ink,
        surfaceVariant = fc.sunken,
        onSurfaceVariant = fc.inkMuted,
        outline = fc.border,
        error = fc.negative,
    )
    val view = LocalView.current
    // Skipped in edit mode (previews), where there is no real window to change.
    if (!view.isInEditMode) {
        // The as? cast gives null when the context is not an Activity; the window is then null and
        // the side effect does nothing.
        val activity = LocalContext.current as? Activity
        val window = activity?.window
        // SideEffect runs after every successful composition, so the bar settings are applied
        // again whenever darkTheme changes.
        SideEffect {
            if (window != null) {
                // Fully transparent bars, so content draws behind both.
                window.statusBarColor = Color.TRANSPARENT
                window.navigationBarColor = Color.TRANSPARENT
                WindowCompat.getInsetsController(window, view).apply {
                    // A light appearance means dark icons. For example, darkTheme = false sets
                    // true here, so icons stay readable over the light content drawn behind the
                    // transparent bars.
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = !darkTheme
                }
            }
        }
    }
    CompositionLocalProvider(LocalFcColors provides fc) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = FcTypography,
            content = content,
        )
    }
}
