/*
 * Turns platform location fixes, or a synthetic route, into SpeedReading values published on a
 * StateFlow. startListening registers GPS and network listeners or launches the simulation
 * coroutine, and stopListening removes them; isListening guards both, so repeated calls do
 * nothing. Every fix passes through handleLocationUpdate, which derives speed and bearing from the
 * previous real fix when the fix lacks them. lastRealLocation is shared state: network fixes are
 * dropped while it is recent.
 */
package com.ralmelin.speedometer.domain

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class LocationEngine(private val context: Context) {

    /**
     * The as? cast gives null when the service is unavailable, so every use goes through ?. and a
     * null manager simply produces no readings.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private val _reading = MutableStateFlow(SpeedReading())
    val reading: StateFlow<SpeedReading> = _reading.asStateFlow()

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private var isSimulating = false
    /**
     * Last non-simulated fix; networkListener reads it for its age check, and handleLocationUpdate
     * uses it as the previous point for derived speed and bearing.
     */
    private var lastRealLocation: Location? = null
    private var simulationJob: Job? = null

    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handleLocationUpdate(location, isSimulated = false)
        }
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private val networkListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Use network fixes only when no location has arrived for more than 3 seconds
            val now = SystemClock.elapsedRealtime()
            // Both sides are in milliseconds because elapsedRealtimeNanos is divided by 1,000,000;
            // with no previous fix the age is Long.MAX_VALUE, so the first network fix is
            // accepted. An accepted network fix also becomes lastRealLocation, so network fixes
            // arriving within 3 s of it are dropped as well.
            val ageGps = lastRealLocation?.let { (now - it.elapsedRealtimeNanos / 1_000_000) } ?: Long.MAX_VALUE
            if (ageGps > 3000L) {
                handleLocationUpdate(location, isSimulated = false)
            }
        }
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private fun handleLocationUpdate(location: Location, isSimulated: Boolean) {
        // The previous fix is captured before overwriting so speed and bearing can be derived from
        // the pair; simulated fixes are not kept, so none feeds a real one.
        val prevLoc = lastRealLocation
        if (!isSimulated) lastRealLocation = location

        // Derive speed
        var derivedSpeedMps = if (location.hasSpeed()) location.speed else 0f
        var derivedBearing = if (location.hasBearing()) location.bearing else 0f

        // If the GPS chip did not output speed directly but we have previous fix, compute it
        if (derivedSpeedMps <= 0.05f && prevLoc != null && !isSimulated) {
            // Location.time is in wall-clock milliseconds. The 0.3–15 s window skips pairs too
            // close or too far apart and also rejects out-of-order fixes with negative deltas. For
            // example, 20 m covered in 1.0 s gives 20 m/s.
            val timeDeltaSec = (location.time - prevLoc.time) / 1000f
            if (timeDeltaSec in 0.3f..15.0f) {
                val distMeters = TripRecorder.computeDistanceMeters(
                    prevLoc.latitude, prevLoc.longitude,
                    location.latitude, location.longitude
                )
                derivedSpeedMps = (distMeters / timeDeltaSec).toFloat()
                // Cap unlikely speeds (e.g. > 150 m/s which is 540 km/h)
                derivedSpeedMps = derivedSpeedMps.coerceIn(0f, 150f)
            }
        }

        // If bearing is missing, compute bearing
        if (derivedBearing == 0f && prevLoc != null) {
            // Initial great-circle bearing from prevLoc to location; moving due east along the
            // equator gives y = sin(dLon) and x = 0, so atan2 yields 90°. Unlike the speed step,
            // this also runs for simulated fixes, pairing them with the last real fix.
            val dLon = Math.toRadians(location.longitude - prevLoc.longitude)
            val lat1 = Math.toRadians(prevLoc.latitude)
            val lat2 = Math.toRadians(location.latitude)
            val y = sin(dLon) * cos(lat2)
            val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
            var brng = Math.toDegrees(atan2(y, x))
            // Maps atan2's -180..180 range onto 0..360. A result of exactly 0, from due north or
            // no movement, leaves derivedBearing at 0.
            brng = (brng + 360) % 360
            if (brng > 0) {
                derivedBearing = brng.toFloat()
            }
        }

        val altitude = if (location.hasAltitude()) location.altitude else 0.0
        // Missing altitude and accuracy become 0.0 m and 3.0 m. The Location's own provider name
        // takes precedence over the fallback labels, so simulated fixes show "Simulated" from
        // their constructor argument.
        val accuracy = if (location.hasAccuracy()) location.accuracy else 3.0f
        val providerLabel = location.provider ?: if (isSimulated) "Simulated" else "GPS"

        // Each handled fix, whether live, last-known or simulated, replaces the whole reading with
        // isGpsLocked set to true.
        _reading.value = SpeedReading(
            speedMps = derivedSpeedMps.coerceAtLeast(0f),
            latitude = location.latitude,
            longitude = location.longitude,
            altitudeMeters = altitude,
            bearingDegrees = derivedBearing,
            accuracyMeters = accuracy,
            provider = providerLabel,
            timestampMillis = location.time,
            isSimulated = isSimulated,
            isGpsLocked = true
        )
    }

    /**
     * With useSimulation true, the simulated route runs only when a scope is given; without a
     * scope, control falls through to the real providers. GPS is requested every 500 ms and
     * network every 1000 ms, with no minimum distance.
     */
    @Suppress("MissingPermission")
    fun startListening(useSimulation: Boolean = false, scope: CoroutineScope? = null) {
        if (_isListening.value) return
        isSimulating = useSimulation
        _isListening.value = true

        if (useSimulation && scope != null) {
            startSimulation(scope)
            return
        }

        try {
            val hasGps = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
            val hasNetwork = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true

            if (hasGps) {
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 0f, gpsListener)
            }
            if (hasNetwork) {
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, networkListener)
            }

            // Attempt to fetch last known location right away
            val lastKnown = if (hasGps) {
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else if (hasNetwork) {
                locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else null

            if (lastKnown != null) {
                // Sends the cached fix through the same path so a reading appears before the first
                // live update. It also becomes lastRealLocation, so the next live fix can derive
                // speed against it.
                handleLocationUpdate(lastKnown, isSimulated = false)
            }
        } catch (e: SecurityException) {
            // Without location permission the flag is cleared so a later startListening can run
            // again; other exceptions leave isListening true.
            _isListening.value = false
        } catch (e: Exception) {
            // Ignore other exceptions
        }
    }

    /**
     * Both listeners are removed even if only one was registered. Clearing the flag also ends the
     * simulation loop through its while condition.
     */
    fun stopListening() {
        if (!_isListening.value) return
        try {
            locationManager?.removeUpdates(gpsListener)
            locationManager?.removeUpdates(networkListener)
        } catch (e: Exception) {
            // Ignore
        }
        simulationJob?.cancel()
        simulationJob = null
        _isListening.value = false
    }

    private fun startSimulation(scope: CoroutineScope) {
        simulationJob?.cancel()
        // Runs on Dispatchers.Default until the job is cancelled or isListening turns false,
        // producing one fix about every 500 ms.
        simulationJob = scope.launch(Dispatchers.Default) {
            var step = 0
            var lat = 28.6139 // Delhi, India
            var lon = 77.2090
            var bearing = 45f

            while (isActive && _isListening.value) {
                step++
                // Simulate acceleration cycles
                // Speed oscillates roughly between 5 and 95 km/h
                val rawSpeedKmh = 50.0 + 35.0 * sin(step * 0.1) + 10.0 * sin(step * 0.25)
                val speedKmh = rawSpeedKmh.coerceIn(0.0, 115.0)
                val speedMps = (speedKmh / SpeedUnit.KMH.factorFromMps).toFloat()

                // Advance position along the current bearing
                val distPerStep = (speedMps * 0.5) // 500ms interval distance
                // 111111 serves as metres per degree of latitude. Longitude steps are divided by
                // cos(lat) as well, because longitude degrees shrink away from the equator.
                val deltaLat = (distPerStep / 111111.0) * cos(Math.toRadians(bearing.toDouble()))
                val deltaLon = (distPerStep / (111111.0 * cos(Math.toRadians(lat)))) * sin(Math.toRadians(bearing.toDouble()))
                lat += deltaLat
                lon += deltaLon

                // Adjust bearing slightly to simulate turns
                bearing = (bearing + 0.8f) % 360f

                val simLoc = Location("Simulated").apply {
                    this.latitude = lat
                    this.longitude = lon
                    this.speed = speedMps
                    this.bearing = bearing
                    this.altitude = 216.0 + 5.0 * sin(step * 0.05) // vary altitude slightly
                    this.accuracy = 2.5f
                    // The time is wall-clock, but simulated fixes never become lastRealLocation,
                    // so they never enter speed derivation.
                    this.time = System.currentTimeMillis()
                }

                handleLocationUpdate(simLoc, isSimulated = true)
                delay(500) // 2 Hz sampling
            }
        }
    }
}
