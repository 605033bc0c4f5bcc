/*
 * Turns any degree value into degree-plus-compass-point text; for -10 the angle normalises to 350,
 * 350/45 rounds to 8, and 8 % 8 selects "N", giving "350° N".
 */
package com.ralmelin.speedometer.domain

import java.util.Locale

object BearingFormatter {
    fun formatBearing(bearingDegrees: Float): String {
        val bearing = (bearingDegrees % 360f + 360f) % 360f
        val directions = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW", "N")
        val index = Math.round(bearing / 45.0).toInt() % 8
        return String.format(Locale.US, "%.0f° %s", bearing, directions[index])
    }
}
