/*
 * Builds a trip's distance, timing and speed statistics into one observable state and turns that
 * state into a storable trip record. The caller drives two inputs: processLocation for each fix
 * and tickSecond once a second. The start, pause, resume and reset methods switch between
 * recording modes. The previous, start and end coordinates and the peak altitude are kept in
 * private fields outside the flow, so only startTrip, resumeTrip (previous point only) and
 * resetTrip clear them. createTripEntity reads a snapshot of the state and those fields, and it
 * neither stops nor resets the trip.
 */
package com.ralmelin.speedometer.domain

import com.ralmelin.speedometer.data.model.TripEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class TripRecorder {

    /**
     * Every update replaces the whole TripState with a copy, so collectors always see a complete,
     * consistent snapshot.
     */
    private val _tripState = MutableStateFlow(TripState())
    val tripState: StateFlow<TripState> = _tripState.asStateFlow()

    /**
     * This is the last accepted point. While it is null, the next fix is used only as a reference
     * and adds no distance.
     */
    private var prevLat: Double? = null
    private var prevLon: Double? = null
    private var startLat: Double? = null
    private var startLon: Double? = null
    private var endLat: Double? = null
    private var endLon: Double? = null
    private var maxAltitude = 0.0

    /**
     * Clears all position history, then starts a fresh state with recording on and the start time
     * set to now.
     */
    fun startTrip() {
        val now = System.currentTimeMillis()
        prevLat = null
        prevLon = null
        startLat = null
        startLon = null
        endLat = null
        endLon = null
        maxAltitude = 0.0
        
        _tripState.value = TripState(
            isRecording = true,
            isPaused = false,
            startTimeMillis = now,
            elapsedSeconds = 0,
            movingSeconds = 0,
            totalDistanceMeters = 0.0,
            currentSpeedMps = 0f,
            maxSpeedMps = 0f,
            avgSpeedMps = 0f
        )
    }

    /**
     * This does nothing unless a trip is recording. Ticks and distance stop counting while paused,
     * but processLocation still refreshes the live readings.
     */
    fun pauseTrip() {
        if (!_tripState.value.isRecording) return
        _tripState.value = _tripState.value.copy(
            isPaused = true,
            currentSpeedMps = 0f // Show zero speed while paused
        )
    }

    fun resumeTrip() {
        if (!_tripState.value.isRecording) return
        // Reset prevLat/prevLon so the next reading acts as the new reference point.
        prevLat = null
        prevLon = null
        _tripState.value = _tripState.value.copy(isPaused = false)
    }

    /**
     * Returns everything to the idle defaults, so neither ticks nor fixes add to the trip until
     * startTrip is called.
     */
    fun resetTrip() {
        prevLat = null
        prevLon = null
        startLat = null
        startLon = null
        endLat = null
        endLon = null
        maxAltitude = 0.0
        _tripState.value = TripState()
    }

    fun tickSecond() {
        val state = _tripState.value
        if (!state.isRecording || state.isPaused) return
        
        val newElapsed = state.elapsedSeconds + 1
        // 0.28 m/s is about 1 km/h. Below this, a second counts as elapsed but not as moving.
        val isMoving = state.currentSpeedMps > 0.28f
        val newMoving = if (isMoving) state.movingSeconds + 1 else state.movingSeconds
        
        // Average speed calculation based on moving seconds by default
        val newAvgSpeed = if (newMoving > 0) {
            (state.totalDistanceMeters / newMoving).toFloat()
        } else if (newElapsed > 0) {
            // Fallback average speed using elapsed time if no moving time yet
            (state.totalDistanceMeters / newElapsed).toFloat()
        } else {
            0f
        }
        
        _tripState.value = state.copy(
            elapsedSeconds = newElapsed,
            movingSeconds = newMoving,
            avgSpeedMps = newAvgSpeed
        )
    }

    fun processLocation(reading: SpeedReading) {
        val state = _tripState.value
        
        // Track maximum altitude seen
        maxAltitude = maxOf(maxAltitude, reading.altitudeMeters)
        
        // The trip is idle or paused, so the live values are copied but distance, maximum speed
        // and average speed stay frozen.
        if (!state.isRecording || state.isPaused) {
            // Still update displayed speedometer readings for flow state
            _tripState.value = state.copy(
                currentSpeedMps = reading.speedMps,
                altitudeMeters = reading.altitudeMeters,
                bearingDegrees = reading.bearingDegrees,
                accuracyMeters = reading.accuracyMeters,
                provider = reading.provider,
                isGpsLocked = reading.isGpsLocked,
                isSimulated = reading.isSimulated,
                lastFixTimestamp = reading.timestampMillis
            )
            return
        }
        
        // Initialize start location if null
        if (startLat == null) {
            startLat = reading.latitude
            startLon = reading.longitude
        }
        
        // Record as most recent end location
        endLat = reading.latitude
        endLon = reading.longitude
        
        // Calculate delta distance
        var deltaDist = 0.0
        val pLat = prevLat
        val pLon = prevLon
        if (pLat != null && pLon != null) {
            val d = computeDistanceMeters(pLat, pLon, reading.latitude, reading.longitude)
            // Ignore jitter under 0.5 meters and jumps of 150 meters or more between readings
            if (d > 0.5 && d < 150.0) {
                deltaDist = d
            }
        }
        
        // This runs even when the step was rejected, so each later step is measured from the
        // newest fix.
        prevLat = reading.latitude
        prevLon = reading.longitude
        
        val newTotalDist = state.totalDistanceMeters + deltaDist
        // The maximum uses the reported speed of the fix, not a speed worked out from the distance
        // between points.
        val newMaxSpeed = maxOf(state.maxSpeedMps, reading.speedMps)
        
        // Fallback avg speed calculation
        val timeBasis = if (state.movingSeconds > 0) state.movingSeconds.toDouble() else maxOf(1L, state.elapsedSeconds).toDouble()
        val newAvgSpeed = (newTotalDist / timeBasis).toFloat()
        
        _tripState.value = state.copy(
            totalDistanceMeters = newTotalDist,
            currentSpeedMps = reading.speedMps,
            maxSpeedMps = newMaxSpeed,
            avgSpeedMps = newAvgSpeed,
            altitudeMeters = reading.altitudeMeters,
            bearingDegrees = reading.bearingDegrees,
            accuracyMeters = reading.accuracyMeters,
            provider = reading.provider,
            isGpsLocked = reading.isGpsLocked,
            isSimulated = reading.isSimulated,
            lastFixTimestamp = reading.timestampMillis
        )
    }

    /**
     * A blank or null title is replaced by "Trip " plus the formatted start time. When the start
     * time is not positive, the current time is used for both the title and the start.
     */
    fun createTripEntity(customTitle: String? = null): TripEntity {
        val state = _tripState.value
        val now = System.currentTimeMillis()
        val title = customTitle?.takeIf { it.isNotBlank() } ?: run {
            val formattedStart = if (state.startTimeMillis > 0) state.startTimeMillis else now
            "Trip ${TimeFormatter.formatDateTime(formattedStart)}"
        }
        
        return TripEntity(
            title = title,
            startTimeMillis = if (state.startTimeMillis > 0) state.startTimeMillis else now,
            endTimeMillis = now,
            durationSeconds = state.elapsedSeconds,
            totalDistanceMeters = state.totalDistanceMeters,
            maxSpeedMps = state.maxSpeedMps,
            avgSpeedMps = state.avgSpeedMps,
            maxAltitudeMeters = maxAltitude,
            startLat = startLat,
            startLon = startLon,
            endLat = endLat,
            endLon = endLon
        )
    }

    companion object {
        // Haversine formula to compute earth-surface distance between coordinates in meters.
        fun computeDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val earthRadiusMeters = 6371000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
                    cos(Math.toRadians(lat1)) *
                    cos(Math.toRadians(lat2)) *
                    sin(dLon / 2.0) * sin(dLon / 2.0)
            // c is the central angle in radians. For example, one degree of latitude at the same
            // longitude gives about 6371000 × 0.017453 ≈ 111,195 m.
            val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
            return earthRadiusMeters * c
        }
    }
}
