/*
 * Supplies a fixed dark Material 3 color scheme and a composable wrapper that applies it, with the
 * default type scale, to whatever UI content it wraps.
 */
package com.quadanix.server.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once as a private top-level value and shared by every ServerTheme call. Background and
 * surface share one color, and the surfaceContainer tiers brighten from Lowest through Low, base
 * and High to Highest. Roles not listed keep darkColorScheme defaults.
 */
private val colors = darkColorScheme(
    primary = Color(0xFF5CE8C8),
    onPrimary = Color(0xFF03211B),
    primaryContainer = Color(0xFF134A43),
    onPrimaryContainer = Color(0xFFC3FFF0),
    secondary = Color(0xFF3B8BF0),
    onSecondary = Color(0xFF021B3A),
    secondaryContainer = Color(0xFF1A3A5F),
    onSecondaryContainer = Color(0xFFD6E6FF),
    tertiary = Color(0xFFFFC56B),
    onTertiary = Color(0xFF2B1B00),
    tertiaryContainer = Color(0xFF4A3510),
    onTertiaryContainer = Color(0xFFFFE2B3),
    background = Color(0xFF0A1522),
    onBackground = Color(0xFFEAF1F8),
    surface = Color(0xFF0A1522),
    onSurface = Color(0xFFEAF1F8),
    surfaceVariant = Color(0xFF1B2D42),
    onSurfaceVariant = Color(0xFFA9BBCD),
    inverseSurface = Color(0xFFEAF1F8),
    inverseOnSurface = Color(0xFF0A1522),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF3A0905),
    errorContainer = Color(0xFF4F1512),
    onErrorContainer = Color(0xFFFFDAD5),
    outline = Color(0xFF3A5068),
    outlineVariant = Color(0xFF223549),
    scrim = Color(0xFF000000),
    surfaceContainer = Color(0xFF122335),
    surfaceContainerHigh = Color(0xFF17293D),
    surfaceContainerHighest = Color(0xFF1C3047),
    surfaceContainerLow = Color(0xFF0F1D2D),
    surfaceContainerLowest = Color(0xFF07101A),
)

/**
 * Has no light or system-dependent variant, so wrapped content always renders dark.
 */
@Composable
fun ServerTheme(content: @Composable () -> Unit) {
    // Content reads these values through MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(),
        content = content,
    )
}
