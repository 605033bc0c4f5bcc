/*
 * Builds a single dark Material 3 color scheme from the palette constants and supplies it through
 * MaterialTheme. Every descendant reading MaterialTheme.colorScheme gets these roles, whatever the
 * system theme.
 */
package com.ralmelin.speedometer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each on-role colors content drawn over its base role, so changing a base color may also need its
 * partner changed to keep contrast. Roles not named here keep darkColorScheme defaults.
 */
private val MidnightColorScheme = darkColorScheme(
    primary = SpeedCyan,
    onPrimary = Color.Black,
    primaryContainer = CockpitElevated,
    onPrimaryContainer = SpeedCyan,
    secondary = SpeedSky,
    onSecondary = Color.Black,
    secondaryContainer = CockpitSurface,
    onSecondaryContainer = SpeedSky,
    tertiary = SpeedWarning,
    onTertiary = Color.Black,
    background = MidnightBg,
    onBackground = TextPrimary,
    surface = CockpitSurface,
    onSurface = TextPrimary,
    surfaceVariant = CockpitElevated,
    onSurfaceVariant = TextSecondary,
    error = SpeedDanger,
    onError = Color.White,
    outline = CockpitBorder,
)

// The dark scheme is always used; darkTheme is ignored.
@Composable
fun AppTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = MidnightColorScheme,
        content = content,
    )
}
