/*
 * Robolectric tests that check the rules under the UI by calling each class directly: resource
 * ids, TripDao through the shared database, TripRecorder's distance, pause and average rules,
 * LocationEngine's derived speed and bearing, the stored unit fallback in SpeedPreferences, and
 * formatting at the edges in SpeedUnit and BearingFormatter. Each test resets the process
 * singletons first, as the UI tests do. Distances are built from latitude steps of about 111 km
 * per degree.
 */
package com.ralmelin.speedometer

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.speedometer.data.database.SpeedDatabase
import com.ralmelin.speedometer.data.model.TripEntity
import com.ralmelin.speedometer.data.preferences.SpeedPreferences
import com.ralmelin.speedometer.domain.BearingFormatter
import com.ralmelin.speedometer.domain.LocationEngine
import com.ralmelin.speedometer.domain.SpeedReading
import com.ralmelin.speedometer.domain.SpeedUnit
import com.ralmelin.speedometer.domain.TimeFormatter
import com.ralmelin.speedometer.domain.TripRecorder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules that the jobs rest on, each through the class that holds it. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter because Robolectric creates a new Application for each test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun newProcess() = resetProcessSingletons()

    @Test
    fun resourcesAnswerToTheHandWrittenIds() {
        // Checks that the generated R ids resolve to the expected string and colour values.
        assertEquals("Speedometer", app.getString(R.string.app_name))
        assertEquals(0xFF00E5FF.toInt(), app.getColor(R.color.speed_cyan))
        // The status bar colour of the app theme must equal brand_navy; the typed array is
        // recycled after it is read.
        val theme = app.obtainStyledAttributes(R.style.Theme_App, intArrayOf(android.R.attr.statusBarColor))
        assertEquals(app.getColor(R.color.brand_navy), theme.getColor(0, 0))
        theme.recycle()
    }

    @Test
    fun tripsAreStoredListedNewestFirstDeletedAndCleared() = runBlocking {
        // The DAO comes through getInstance, the same path the app uses.
        val dao = SpeedDatabase.getInstance(app).tripDao()
        fun trip(title: String, start: Long) = TripEntity(
            title = title, startTimeMillis = start, endTimeMillis = start + 60_000, durationSeconds = 60,
            totalDistanceMeters = 500.0, maxSpeedMps = 12f, avgSpeedMps = 8f, maxAltitudeMeters = 20.0,
            startLat = 48.0, startLon = 11.0, endLat = null, endLon = null
        )
        // Inserted oldest first, so the newest-first order must come from the query.
        dao.insertTrip(trip("older", 1_000))
        dao.insertTrip(trip("newer", 2_000))
        val listed = dao.getAllTrips().first()
        assertEquals(listOf("newer", "older"), listed.map { it.title })
        // The listed row carries its generated id, which @Delete matches on; the freshly built
        // entities still have id 0.
        dao.deleteTrip(listed[0])
        assertEquals(listOf("older"), dao.getAllTrips().first().map { it.title })
        dao.clearAllTrips()
        assertEquals(emptyList<TripEntity>(), dao.getAllTrips().first())
    }

    /**
     * Builds a reading with only speed and position set; everything else keeps the reading's
     * defaults.
     */
    private fun TripRecorder.at(latitude: Double, speed: Float = 5f) =
        processLocation(SpeedReading(speedMps = speed, latitude = latitude, longitude = 11.0))

    private val TripRecorder.distance get() = tripState.value.totalDistanceMeters

    @Test
    fun tripDistanceLeavesOutJitterAndJumps() {
        // About 0.1 m is dropped as jitter and a 200 m step is dropped as a jump. The following
        // 100 m counts, measured from 48.0018 rather than 48.0 (which would be 300 m), so a
        // rejected point still becomes the new reference.
        val recorder = TripRecorder().apply { startTrip() }
        recorder.at(48.0)
        recorder.at(48.000001) // 0.1 m
        assertEquals(0.0, recorder.distance, 0.0)
        recorder.at(48.0018) // 200 m
        assertEquals(0.0, recorder.distance, 0.0)
        recorder.at(48.0027) // 100 m
        assertEquals(100.0, recorder.distance, 1.0)
    }

    @Test
    fun pauseFreezesDistanceAndTimeAndResumeStartsFromTheNextFix() {
        // One tick before the pause counts and the three after it do not, so the time is 1 s. The
        // fix during the pause adds nothing, and the first fix after resuming only sets the
        // reference, so just the last 100 m counts.
        val recorder = TripRecorder().apply { startTrip() }
        recorder.at(48.0)
        recorder.tickSecond()
        recorder.pauseTrip()
        repeat(3) { recorder.tickSecond() }
        recorder.at(48.0009)
        assertEquals(1L, recorder.tripState.value.elapsedSeconds)
        assertEquals(0.0, recorder.distance, 0.0)
        recorder.resumeTrip()
        recorder.at(48.0018)
        assertEquals(0.0, recorder.distance, 0.0)
        recorder.at(48.0027)
        assertEquals(100.0, recorder.distance, 1.0)
    }

    @Test
    fun averageSpeedCountsMovingTimeOnlyAndTheBlankTitleIsDated() {
        // The 100 m between the first two fixes spans one counted second of movement; the standing
        // fix at 0 m/s is followed by two ticks that add to the duration but not to the average,
        // which gives about 100 m/s over 3 s in total.
        val recorder = TripRecorder().apply { startTrip() }
        recorder.at(48.0, 10f)
        recorder.at(48.0009, 10f)
        recorder.tickSecond()
        recorder.at(48.0009, 0f) // standing
        recorder.tickSecond()
        recorder.tickSecond()
        assertEquals(100f, recorder.tripState.value.avgSpeedMps, 1f)
        // A title of spaces counts as blank and is replaced with the start time.
        val trip = recorder.createTripEntity("  ")
        assertEquals("Trip ${TimeFormatter.formatDateTime(recorder.tripState.value.startTimeMillis)}", trip.title)
        assertEquals(3L, trip.durationSeconds)
    }

    @Test
    fun locationEngineDerivesSpeedAndBearingFromFixesUpTo15SecondsApart() {
        // Only fine permission is granted; the engine still listens to GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val engine = LocationEngine(app).apply { startListening() }
        // Fixes carry no speed, so the engine has to derive it from positions and Location.time;
        // idle() delivers each fix before the reading is read.
        fun fix(longitude: Double, timeMillis: Long): SpeedReading {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.0
                this.longitude = longitude
                time = timeMillis
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
            return engine.reading.value
        }
        fix(11.0, 10_000)
        // At 48° latitude a degree of longitude is about 74 km, so 0.000268° is about 20 m; over 2
        // s that is 10 m/s, heading due east at 90°.
        val east = fix(11.000268, 12_000) // 20 m east in 2 s
        assertEquals(10f, east.speedMps, 0.2f)
        assertEquals(90f, east.bearingDegrees, 0.5f)
        // Gaps of 0.2 s and 20 s both give 0, while the 2 s gap gave a speed.
        assertEquals(0f, fix(11.000536, 12_200).speedMps, 0f) // 0.2 s apart
        assertEquals(0f, fix(11.000804, 32_200).speedMps, 0f) // 20 s apart
        engine.stopListening()
    }

    @Test
    fun anUnknownStoredUnitFallsBackToKmh() {
        // A name that matches no unit is written under the key the preferences read, and reading
        // it falls back to KMH instead of failing.
        app.getSharedPreferences("indic_speed_prefs", Context.MODE_PRIVATE).edit().putString("pref_speed_unit", "FURLONGS").commit()
        assertEquals(SpeedUnit.KMH, SpeedPreferences(app).settings.value.speedUnit)
    }

    @Test
    fun unitsAndBearingsAtTheirEdges() {
        // A negative speed shows 0 and a negative distance 0.00; 1234 m gives 1.23 km, or whole
        // metres in MPS. A bearing of −90° wraps to 270° W, and 350° already reads N while 337°
        // still reads NW.
        assertEquals("0", SpeedUnit.KMH.formatSpeed(-3f))
        assertEquals("1.23 km", SpeedUnit.KMH.formatDistance(1234.0))
        assertEquals("1234 m", SpeedUnit.MPS.formatDistance(1234.0))
        assertEquals("0.00 mi", SpeedUnit.MPH.formatDistance(-10.0))
        assertEquals("350° N", BearingFormatter.formatBearing(350f))
        assertEquals("270° W", BearingFormatter.formatBearing(-90f))
        assertEquals("337° NW", BearingFormatter.formatBearing(337f))
    }
}
