/*
 * Immutable snapshot of a trip's recording flags and measurements, in seconds, meters and meters
 * per second; any change means a new instance, such as one made with copy().
 */
package com.ralmelin.speedometer.domain

/**
 * Every parameter has a default, so TripState() is an idle trip: not recording, all readings zero,
 * provider "None" and no GPS lock.
 */
data class TripState(
    val isRecording: Boolean = false,
    val isPaused: Boolean = false,
    val startTimeMillis: Long = 0L,
    val elapsedSeconds: Long = 0L,
    val movingSeconds: Long = 0L,
    val totalDistanceMeters: Double = 0.0,
    val currentSpeedMps: Float = 0f,
    val maxSpeedMps: Float = 0f,
    val avgSpeedMps: Float = 0f,
    val altitudeMeters: Double = 0.0,
    val bearingDegrees: Float = 0f,
    val accuracyMeters: Float = 0f,
    val provider: String = "None",
    val isGpsLocked: Boolean = false,
    val isSimulated: Boolean = false,
    val lastFixTimestamp: Long = 0L
)
