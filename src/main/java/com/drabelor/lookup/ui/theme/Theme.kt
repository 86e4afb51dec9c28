package com.drabelor.lookup.ui.theme

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.ThemeColor
import com.drabelor.lookup.ThemeMode
import com.drabelor.lookup.app
import com.drabelor.lookup.ui.LocalJapaneseTextScale

/**
 * A light and a dark Material colour scheme built from a few seed colours. The light scheme puts
 * white on the primary colour.
 */
private class Palette(
    val primary: Long,            // the main accent in light mode
    val primaryContainer: Long,   // a tint of it for containers
    val onPrimaryContainer: Long, // dark ink (on that container) in light mode
    val secondary: Long,
    val darkPrimary: Long,        // the accent in dark mode
    val darkOnPrimary: Long,      // text on that accent
    val darkPrimaryContainer: Long,
    val darkSecondary: Long,
    // Tertiary colours default to amber tones.
    val tertiary: Long = 0xFF8A5A00,
    val tertiaryContainer: Long = 0xFFFFDDB3,
    val darkTertiary: Long = 0xFFFFB950,
    val darkTertiaryContainer: Long = 0xFF693F00,
) {
    /**
     * onPrimary is always white in light mode. Any role not passed here keeps the Material
     * baseline default.
     */
    val light: ColorScheme = lightColorScheme(
        primary = Color(primary),
        onPrimary = Color.White,
        primaryContainer = Color(primaryContainer),
        onPrimaryContainer = Color(onPrimaryContainer),
        secondary = Color(secondary),
        tertiary = Color(tertiary),
        tertiaryContainer = Color(tertiaryContainer),
    )
    /**
     * The dark container's ink reuses the light container tint, so text on dark containers is that
     * pale tint.
     */
    val dark: ColorScheme = darkColorScheme(
        primary = Color(darkPrimary),
        onPrimary = Color(darkOnPrimary),
        primaryContainer = Color(darkPrimaryContainer),
        onPrimaryContainer = Color(primaryContainer),
        secondary = Color(darkSecondary),
        tertiary = Color(darkTertiary),
        tertiaryContainer = Color(darkTertiaryContainer),
    )
}

/**
 * Arguments are positional, so order matters. Pine passes 12 to override the amber tertiaries,
 * while the 8-argument palettes keep the amber defaults.
 */
private val Pine = Palette(0xFF2F5D50, 0xFFEFE3BD, 0xFF2A2412, 0xFF4F635B, 0xFF9BCDBB, 0xFF00382D, 0xFF4D4226, 0xFFB2CCC1, 0xFF8A6A1F, 0xFFF5DFB8, 0xFFE3C27A, 0xFF5A4513)
private val Teal   = Palette(0xFF1F6F6B, 0xFFA8F0EA, 0xFF00201E, 0xFF4A6361, 0xFF8CD4CE, 0xFF003734, 0xFF00504C, 0xFFB0CCC9)
private val Blue = Palette(0xFF2A5EA8, 0xFFD6E3FF, 0xFF001B3E, 0xFF555F71, 0xFFA9C7FF, 0xFF003063, 0xFF0F4689, 0xFFBDC7DC)
private val Indigo = Palette(0xFF4A55A2, 0xFFDFE0FF, 0xFF000F5C, 0xFF5B5D72, 0xFFBCC2FF, 0xFF1A2471, 0xFF323C89, 0xFFC4C5DD)
private val Purple = Palette(0xFF6B4FA6, 0xFFEBDDFF, 0xFF250059, 0xFF635B70, 0xFFD3BBFF, 0xFF3B1F74, 0xFF52378C, 0xFFCDC2DB)
private val Pink   = Palette(0xFF984061, 0xFFFFD9E2, 0xFF3E001D, 0xFF74565F, 0xFFFFB0C8, 0xFF5E1133, 0xFF7B2949, 0xFFE3BDC6)
private val Red    = Palette(0xFFA8372C, 0xFFFFDAD5, 0xFF410001, 0xFF775651, 0xFFFFB4A9, 0xFF690003, 0xFF891F17, 0xFFE7BDB6)
// Orange takes Teal's accent colours as its tertiary ones.
private val Orange = Palette(0xFF8B5000, 0xFFFFDCBE, 0xFF2C1600, 0xFF725A42, 0xFFFFB870, 0xFF4A2800, 0xFF693C00, 0xFFE1C1A4, 0xFF1F6F6B, 0xFFA8F0EA, 0xFF8CD4CE, 0xFF00504C)
private val Green  = Palette(0xFF3B6939, 0xFFBCF0B4, 0xFF002204, 0xFF52634F, 0xFFA1D39A, 0xFF0A390F, 0xFF235024, 0xFFB9CCB4)

/**
 * This when is exhaustive, so a new ThemeColor without a branch fails to compile.
 */
private val ThemeColor.palette: Palette
    get() = when (this) {
        ThemeColor.Pine -> Pine
        ThemeColor.Teal -> Teal
        ThemeColor.Blue -> Blue
        ThemeColor.Indigo -> Indigo
        ThemeColor.Purple -> Purple
        ThemeColor.Pink -> Pink
        ThemeColor.Red -> Red
        ThemeColor.Orange -> Orange
        ThemeColor.Green -> Green
    }

/** A stable swatch colour for a theme (its baseline primary in the given darkness). */
fun ThemeColor.swatch(dark: Boolean): Color {
    val palette = this.palette
    // The swatch ignores wallpaper colours and true black, so it stays the same whatever the
    // settings.
    return if (dark) palette.dark.primary else palette.light.primary
}

/** Swap the main backgrounds to true black (OLED). */
private fun ColorScheme.onBlack(): ColorScheme = copy(
    background = Color.Black,
    surface = Color.Black,
    surfaceContainer = Color.Black,
    surfaceDim = Color.Black,
    surfaceContainerLowest = Color.Black,
    surfaceTint = Color.Black,
)

/**
 * The app's Material theme. The user's [ThemeMode] picks light/dark/follow-system and their
 * [ThemeColor] picks the accent (or Material You "wallpaper colours"). The status and navigation
 * bar icons are set to match the chosen darkness.
 */
@Composable
fun NotebookTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val settings = context.app.settings
    // Each setting recomposes the theme when it changes. Collection pauses while the lifecycle is
    // below STARTED.
    val mode by settings.themeMode.collectAsStateWithLifecycle()
    val themeColor by settings.themeColor.collectAsStateWithLifecycle()
    val wallpapers by settings.wallpaperColors.collectAsStateWithLifecycle()
    val trueBlack by settings.trueBlack.collectAsStateWithLifecycle()
    val japaneseTextScale by settings.japaneseTextScale.collectAsStateWithLifecycle()
    val dark = when (mode) {
        ThemeMode.Auto -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    var colorScheme = when {
        // Dynamic colours need API 31 (S). On older devices the wallpaper setting is ignored and
        // the chosen palette is used.
        wallpapers && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)

        dark -> themeColor.palette.dark
        else -> themeColor.palette.light
    }
    // This runs after the scheme is chosen, so true black also covers wallpaper colours. It never
    // applies in light mode. Primary and onPrimary stay unchanged.
    if (dark && trueBlack) colorScheme = colorScheme.onBlack()
    val view = LocalView.current
    // Previews have no Activity window, so the bar update is skipped there.
    if (!view.isInEditMode) {
        // This runs after every successful composition, so the bars follow each change of mode.
        SideEffect {
            // If the view's context is not itself an Activity, the bar icons are left as they are.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                // "Light" appearance means dark icons, which is what a light background needs.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
    MaterialTheme(
        colorScheme = colorScheme,
    ) {
        CompositionLocalProvider(
            LocalJapaneseTextScale provides
                    japaneseTextScale,
            content = content,
        )
    }
}

/**
 * The current app theme's accent ([primary]) and the colour of text laid on it ([onPrimary]),
 * resolved the same way as [NotebookTheme] (user pick / Material You wallpaper, in light or dark).
 */
fun themeAccent(context: Context): Pair<Color, Color> {
    val settings = context.app.settings
    // The settings are read once through .value and not observed, so callers must call again to
    // see changes. Auto reads the night bits of uiMode because isSystemInDarkTheme only works
    // inside composition.
    val dark = when (settings.themeMode.value) {
        ThemeMode.Auto -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    val scheme = when {
        settings.wallpaperColors.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)

        dark -> settings.themeColor.value.palette.dark
        else -> settings.themeColor.value.palette.light
    }
    // True black is not applied here. That has no effect on the result, because onBlack leaves
    // primary and onPrimary alone.
    return scheme.primary to scheme.onPrimary
}
