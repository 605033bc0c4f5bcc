/*
 * Holds one location fix: speed in metres per second, position, altitude, heading, accuracy,
 * source label, capture time, and simulation and GPS-lock flags.
 */
package com.ralmelin.speedometer.domain

data class SpeedReading(
    val speedMps: Float = 0f,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitudeMeters: Double = 0.0,
    val bearingDegrees: Float = 0f,
    val accuracyMeters: Float = 0f,
    val provider: String = "None",
    val timestampMillis: Long = System.currentTimeMillis(),
    val isSimulated: Boolean = false,
    val isGpsLocked: Boolean = false
)
