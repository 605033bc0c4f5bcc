package com.ralmelin.speedometer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved trip. Speeds are meters per second, distance and altitude in meters.
 */
@Entity(tableName = "trips")
data class TripEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String,
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    val durationSeconds: Long,
    val totalDistanceMeters: Double,
    val maxSpeedMps: Float,
    val avgSpeedMps: Float,
    val maxAltitudeMeters: Double,
    val startLat: Double?,
    val startLon: Double?,
    val endLat: Double?,
    val endLon: Double?
)
