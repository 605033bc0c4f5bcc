/*
 * Defines fixed, fully opaque colors that Theme.kt maps onto Material roles. The dial, muted text,
 * success and dimmed cyan colors stay outside that scheme and are read by name.
 */
package com.ralmelin.speedometer.ui.theme

import androidx.compose.ui.graphics.Color

// Cockpit palette, always dark.
val MidnightBg = Color(0xFF0A0E17)
val CockpitSurface = Color(0xFF111A2E)
val CockpitElevated = Color(0xFF18243D)
val CockpitBorder = Color(0xFF1E2E4A)

val SpeedCyan = Color(0xFF00E5FF)
val SpeedCyanDim = Color(0xFF0097A7)
val SpeedSky = Color(0xFF38BDF8)

val SpeedWarning = Color(0xFFF59E0B)
val SpeedDanger = Color(0xFFEF4444)
val SpeedSuccess = Color(0xFF10B981)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFF94A3B8)
val TextMuted = Color(0xFF64748B)

/**
 * Changing these dial colors has no effect on Material components, since they are not mapped into
 * the scheme.
 */
val DialTrackInactive = Color(0xFF1E293B)
val DialTrackTick = Color(0xFF334155)
