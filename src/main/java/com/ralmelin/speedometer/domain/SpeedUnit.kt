/*
 * Converts speeds given in metres per second, and distances given in metres, into each display
 * unit, then formats them as text. Each constant carries two multipliers. Every conversion is
 * clamped at zero, and every format uses the US locale, so the decimal point is always a dot.
 */
package com.ralmelin.speedometer.domain

import java.util.Locale

enum class SpeedUnit(
    val label: String,
    val distanceLabel: String,
    val factorFromMps: Double,
    val distanceFactorFromMeters: Double
) {
    KMH("km/h", "km", 3.6, 0.001),
    MPH("mph", "mi", 2.23694, 0.000621371),
    KNOTS("knots", "nm", 1.94384, 0.000539957),
    MPS("m/s", "m", 1.0, 1.0);

    fun convertSpeed(speedMps: Float): Float {
        // For example, KMH with 10 m/s gives 10 × 3.6 = 36. A negative input comes out as 0.
        return (speedMps * factorFromMps).toFloat().coerceAtLeast(0f)
    }

    fun convertDistance(distanceMeters: Double): Double {
        return (distanceMeters * distanceFactorFromMeters).coerceAtLeast(0.0)
    }

    fun formatSpeed(speedMps: Float): String {
        return String.format(Locale.US, "%.0f", convertSpeed(speedMps))
    }

    fun formatSpeedOneDecimal(speedMps: Float): String {
        return String.format(Locale.US, "%.1f", convertSpeed(speedMps))
    }

    fun formatDistance(distanceMeters: Double): String {
        val v = convertDistance(distanceMeters)
        // Metres are shown as a whole number and the other units with two decimals. For example,
        // 1234.6 m gives "1235 m" under MPS and "1.23 km" under KMH.
        return if (this == MPS) {
            String.format(Locale.US, "%.0f %s", v, distanceLabel)
        } else {
            String.format(Locale.US, "%.2f %s", v, distanceLabel)
        }
    }

    /**
     * This is the top of the gauge scale in the unit's own numbers, not in metres per second.
     */
    fun maxGaugeSpeed(): Float {
        return when (this) {
            KMH -> 180f
            MPH -> 120f
            KNOTS -> 100f
            MPS -> 50f
        }
    }
}
