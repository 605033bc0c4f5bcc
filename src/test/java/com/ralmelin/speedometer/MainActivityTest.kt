/*
 * Robolectric UI tests that drive MainActivity through a Compose test rule and shadowed system
 * services. Each test resets the process singletons, launches the activity (optionally with
 * location already granted), feeds location fixes by advancing the paused main looper's clock and
 * then simulating a Location, and checks shown text, window flags, pixels or view model state.
 * relaunch closes the activity and starts it again without a reset, which shows what the database
 * and stored settings keep. waitFor is used where results come from other threads, such as
 * database writes and the simulated route.
 */
package com.ralmelin.speedometer

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.speedometer.data.database.SpeedDatabase
import com.ralmelin.speedometer.domain.SpeedUnit
import com.ralmelin.speedometer.ui.viewmodel.SpeedViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVibrator
import java.time.Duration

/** The jobs, each from MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * An empty rule because ActivityScenario launches the activity; the rule only finds and waits
     * for whatever Compose content that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a field because Robolectric creates a new Application for each test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Set by launch; every test calls launch before close() runs.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Runs before each test, so the view model factory and database never carry over from a
     * previous test.
     */
    @Before
    fun newProcess() = resetProcessSingletons()

    @After
    fun close() = scenario.close()

    /**
     * Permissions are granted before the launch so onCreate's check already sees them. Both
     * providers are enabled on every launch so fixes from either one are delivered.
     * ViewModelProvider on the activity returns the activity's existing view model, not a new one.
     */
    private fun launch(granted: Boolean = false): SpeedViewModel {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        lateinit var viewModel: SpeedViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[SpeedViewModel::class.java] }
        return viewModel
    }

    /**
     * No reset happens between the two launches, so the database and stored preferences survive;
     * permissions granted earlier on the shadow app stay granted.
     */
    private fun relaunch(): SpeedViewModel {
        scenario.close()
        return launch()
    }

    /**
     * Fixes default to 48.0, 11.0 with 4 m accuracy; a null speed leaves the Location without a
     * speed, so no speed is reported by the fix itself.
     */
    private fun fix(
        latitude: Double = 48.0, speed: Float? = null, accuracy: Float = 4f,
        provider: String = LocationManager.GPS_PROVIDER, altitude: Double = 0.0, bearing: Float = 0f
    ) {
        idle(1) // one fix a second, as the providers are asked for
        locationManager.simulateLocation(Location(provider).apply {
            this.latitude = latitude
            longitude = 11.0
            speed?.let { this.speed = it }
            this.accuracy = accuracy
            this.altitude = altitude
            this.bearing = bearing
            // Both timestamps come from the shadow clock that idle(1) just advanced, so
            // consecutive fixes are exactly one second apart.
            time = SystemClock.elapsedRealtime()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        compose.waitForIdle()
    }

    private fun idle(seconds: Long) {
        // Advancing the paused looper's clock runs everything that falls due in that time, such as
        // once-a-second timers, before Compose settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    /** Waits in real time for work of other threads, running what they hand to the main thread. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5000) {
        // idle() runs tasks already posted without moving the clock, so results handed to the main
        // thread get through; the condition is checked again until 5 s of real time have passed.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }
    /**
     * Passing the text as the assertion message names the missing text when the check fails.
     */
    private fun shown(text: String) = compose.onNodeWithText(text).assertExists(text).assertIsDisplayed()
    private fun absent(text: String) = compose.onNodeWithText(text).assertDoesNotExist()

    @Test
    fun startsOnTheSpeedometerScreen() {
        // Launches without permission, so the warning card and the zeroed readings, tiles and
        // Start button are expected.
        launch()
        listOf("NO GPS ACCESS", "KM/H", "GPS Location Required", "0", "km/h", "ALT: 0 m", "0° N",
            "Trip Distance", "Elapsed Time", "Max Speed", "Avg Speed", "0.00 km", "00:00:00", "Start Trip").forEach { shown(it) }
        compose.onNodeWithContentDescription("HUD Windshield Mode").assertIsDisplayed()
    }

    private fun answerPermission(result: Int) {
        // The shadow activity records the last request; the app is granted first so later
        // permission checks agree with the result delivered to the activity.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
        compose.waitForIdle()
    }

    @Test
    fun grantGpsAsksForLocationThenSearchesAndLocks() {
        launch()
        // The card's button calls onRequestPermission, which sends both permissions through the
        // activity's launcher.
        click("Grant GPS")
        answerPermission(PackageManager.PERMISSION_GRANTED)
        shown("SEARCHING FIX...")
        absent("GPS Location Required")
        // An accuracy of 4.9 m shows as ±4m, so the badge drops the fraction instead of rounding
        // it.
        fix(accuracy = 4.9f)
        shown("GPS LOCKED (±4m)")
    }

    @Test
    fun refusedGpsKeepsTheWarning() {
        launch()
        click("Grant GPS")
        // A denial reports false to the view model, so the no-access badge and the card stay.
        answerPermission(PackageManager.PERMISSION_DENIED)
        shown("NO GPS ACCESS")
        shown("GPS Location Required")
    }

    @Test
    fun alreadyGrantedAtStartShowsNoCard() {
        // With permission held before launch, onCreate reports it and the card never appears.
        launch(granted = true)
        shown("SEARCHING FIX...")
        absent("GPS Location Required")
    }

    @Test
    fun liveReadingsReachDialStripAndBadge() {
        launch(granted = true)
        // 20 m/s × 3.6 = 72 km/h; an altitude of 250.4 shows as 250 m, and a bearing of 90° shows
        // as E.
        fix(speed = 20f, altitude = 250.4, bearing = 90f)
        listOf("GPS LOCKED (±4m)", "72", "ALT: 250 m", "90° E").forEach { shown(it) }
        fix(latitude = 48.001, speed = 10f, accuracy = 30f, provider = LocationManager.NETWORK_PROVIDER)
        shown("GPS LOCKED (±4m)") // GPS is fresh: the network fix is left out
        // The next network fix comes 4 + 1 s later, when the last GPS fix is about 6 s old; this
        // time it is taken, and its 10 m/s shows as 36 km/h.
        idle(4)
        fix(latitude = 48.001, speed = 10f, accuracy = 30f, provider = LocationManager.NETWORK_PROVIDER)
        shown("GPS LOCKED (±30m)")
        shown("36")
    }

    @Test
    fun simulateDrivingMovesTheDialAndIsKept() {
        val viewModel = launch()
        click("Simulate Driving")
        // The simulated route runs on its own timing, so the test waits in real time instead of
        // advancing the looper clock.
        waitFor { viewModel.tripState.value.isSimulated && viewModel.tripState.value.currentSpeedMps > 0f }
        shown("SIMULATED ROUTE")
        absent("GPS Location Required")
        viewModel.stopLocationEngine() // the last simulated reading stays
        compose.waitForIdle()
        // The text is built with the same formatter the dial uses, so it matches whatever speed
        // the simulation stopped at.
        shown(SpeedUnit.KMH.formatSpeed(viewModel.tripState.value.currentSpeedMps))
        val again = relaunch()
        // Simulation mode is stored, and after relaunch it starts the route again without any user
        // action.
        assertTrue(again.settings.value.simulationMode)
        absent("GPS Location Required")
        waitFor { again.tripState.value.isSimulated }
        shown("SIMULATED ROUTE")
    }

    @Test
    fun unitChipCyclesUnitsAndIsKept() {
        launch(granted = true)
        click("Start Trip")
        fix(speed = 20f)
        shown("72"); shown("72 km/h")
        click("KM/H")
        shown("45"); shown("45 mph")
        click("MPH")
        shown("39"); shown("39 knots")
        click("KNOTS")
        shown("20"); shown("20 m/s")
        // After relaunch the stored unit is M/S, and one more click wraps around to KM/H.
        relaunch()
        shown("M/S")
        click("M/S")
        shown("KM/H")
    }

    @Test
    fun hudButtonMirrorsTheDialAndIsKept() {
        // At rest the needle points to 135°, down and left; mirroring moves it down and right, and
        // the stored HUD setting keeps it there after relaunch.
        launch()
        assertEquals(listOf(true, false), needleLeftAndRight())
        compose.onNodeWithContentDescription("HUD Windshield Mode").performClick()
        compose.waitForIdle()
        assertEquals(listOf(false, true), needleLeftAndRight())
        assertTrue(relaunch().settings.value.hudMode)
        assertEquals(listOf(false, true), needleLeftAndRight())
    }

    /** Whether the needle's colour (resting at 0) stands down-left and down-right of the dial's centre. */
    private fun needleLeftAndRight(): List<Boolean> {
        // The dial centre is estimated from the two text nodes: x at the label's centre, and y
        // midway between the top of the speed and the bottom of the label.
        val speed = compose.onNodeWithText("0").fetchSemanticsNode().boundsInWindow
        val label = compose.onNodeWithText("km/h").fetchSemanticsNode().boundsInWindow
        val cx = label.center.x.toInt()
        val cy = ((speed.top + label.bottom) / 2).toInt()
        lateinit var shot: android.graphics.Bitmap
        scenario.onActivity { shot = drawWindow(it) }
        // The sample points lie 45 px to each side and 45 px below the centre, on the 135° and 45°
        // rays. A pixel counts as needle when it is low in red and high in green and blue, like
        // SpeedCyan.
        return listOf(-45, 45).map { dx ->
            val pixel = shot.getPixel(cx + dx, cy + 45)
            android.graphics.Color.red(pixel) < 80 && android.graphics.Color.green(pixel) > 180 && android.graphics.Color.blue(pixel) > 200
        }
    }

    @Test
    fun tripCountsPausesResumesAndResets() {
        launch(granted = true)
        click("Start Trip")
        fix(latitude = 48.0, speed = 10f)
        // 0.0009° of latitude at about 111 km per degree is about 100 m.
        fix(latitude = 48.0009, speed = 12f) // about 100 m
        // Each fix idles one second first, so two fixes plus idle(2) make 4 s; the 12 m/s top
        // speed shows as 43.2 → 43 km/h.
        idle(2)
        // 4 s elapsed, 3 of them moving: 100 m / 3 s = 120 km/h
        listOf("0.10 km", "00:00:04", "43 km/h", "120 km/h").forEach { shown(it) }
        // While paused, neither the 4 s of looper time nor the fix 100 m further on changes
        // distance or time.
        click("Pause")
        idle(3)
        fix(latitude = 48.0018, speed = 12f)
        shown("0.10 km"); shown("00:00:04")
        // The first fix after resuming only sets a new starting point, and the next one adds about
        // 50 m; the two one-second idles bring the time to 6 s.
        click("Resume")
        fix(latitude = 48.0027, speed = 12f)
        fix(latitude = 48.00315, speed = 12f) // about 50 m more
        shown("0.15 km"); shown("00:00:06")
        // With something recorded, Reset asks first; Cancel leaves the trip as it was.
        click("Reset")
        shown("Reset Active Trip?")
        click("Cancel")
        shown("0.15 km")
        click("Reset")
        click("Discard & Reset")
        shown("Start Trip"); shown("0.00 km")
        click("Start Trip")
        click("Reset") // nothing recorded: no question
        absent("Reset Active Trip?")
        shown("Start Trip")
    }

    @Test
    @Config(qualifiers = "port") // a dialog with a text field never idles on a sized screen (Robolectric #8460)
    fun saveTripStoresItWithTitleOrDateAndResets() {
        val viewModel = launch(granted = true)
        // The collector keeps viewModel.trips.value in step with the database for the assertions
        // below; it is cancelled at the end.
        val trips = GlobalScope.launch(Dispatchers.Main) { viewModel.trips.collect {} }
        // Scrolls first because the button may be off screen in the portrait configuration.
        fun press(text: String) = compose.onNodeWithText(text).performScrollTo().also { click(text) }
        press("Start Trip")
        fix(latitude = 48.0, speed = 10f)
        fix(latitude = 48.0009, speed = 10f)
        idle(2)
        press("Save")
        shown("Distance: 0.10 km  •  Time: 00:00:04")
        // The title field is the only node that accepts text.
        compose.onNode(hasSetTextAction()).performTextInput("Morning run")
        click("Commit Save")
        // The insert completes off the main thread, so the test polls until the list holds the new
        // row.
        waitFor { viewModel.trips.value.size == 1 }
        shown("Trip saved successfully!")
        // Saving ends the trip, so the controls return to Start Trip.
        compose.onNodeWithText("Start Trip").assertExists()
        val saved = viewModel.trips.value.single()
        assertEquals("Morning run", saved.title)
        assertEquals(100.0, saved.totalDistanceMeters, 1.0)
        assertEquals(4L, saved.durationSeconds)
        // Advancing the Compose clock lets the snackbar's display timeout run out.
        compose.mainClock.advanceTimeBy(5000) // the snackbar goes
        absent("Trip saved successfully!")
        // An untitled save of a trip with nothing recorded is still stored, under a title built
        // from the date.
        press("Start Trip")
        press("Save")
        click("Commit Save")
        waitFor { viewModel.trips.value.size == 2 }
        assertTrue(viewModel.trips.value.any { it.title.startsWith("Trip ") })
        trips.cancel()
    }

    @Test
    fun savedTripsAreListedDeletedAndClearedAndOutliveTheViewModel() {
        var viewModel = launch()
        var trips = GlobalScope.launch(Dispatchers.Main) { viewModel.trips.collect {} }
        // Starts from an empty table whatever the database held before.
        viewModel.clearAllTrips()
        waitFor { viewModel.trips.value.isEmpty() }
        viewModel.saveTrip("A")
        waitFor { viewModel.trips.value.size == 1 }
        viewModel.saveTrip("B")
        waitFor { viewModel.trips.value.size == 2 }
        // The entity comes from the listed rows, so it carries the generated id that deletion
        // matches on.
        viewModel.deleteTrip(viewModel.trips.value.first { it.title == "A" })
        waitFor { viewModel.trips.value.map { it.title } == listOf("B") }
        trips.cancel()
        // The new view model reads the same database, so saved trips outlive the old view model.
        viewModel = relaunch()
        trips = GlobalScope.launch(Dispatchers.Main) { viewModel.trips.collect {} }
        waitFor { viewModel.trips.value.map { it.title } == listOf("B") }
        viewModel.clearAllTrips()
        waitFor { viewModel.trips.value.isEmpty() }
        trips.cancel()
    }

    @Test
    fun speedLimitVibratesInTheChosenUnitAtMostEvery3point5Seconds() {
        val viewModel = launch(granted = true)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // reset clears the vibration time the shadow has recorded.
        ShadowVibrator.reset()
        // A limit of 0 disables the alert, so even 30 m/s (108 km/h) does not vibrate.
        viewModel.setSpeedLimit(0)
        fix(latitude = 48.0, speed = 30f)
        assertEquals(0L, vibrator.milliseconds) // 0 is off
        viewModel.setSpeedUnit(SpeedUnit.MPH)
        // The limit is 60 in the chosen unit, mph: 20 m/s is about 44.7 mph and passes, 30 m/s is
        // about 67.1 mph and vibrates for 200 ms.
        viewModel.setSpeedLimit(60)
        fix(latitude = 48.001, speed = 20f) // 45 mph (72 km/h)
        assertEquals(0L, vibrator.milliseconds)
        fix(latitude = 48.002, speed = 30f) // 67 mph
        assertEquals(200L, vibrator.milliseconds)
        ShadowVibrator.reset()
        // One second later 31 m/s (about 69 mph) is still above the limit, but it comes within 3.5
        // s of the last vibration, so nothing is recorded.
        fix(latitude = 48.003, speed = 31f)
        assertEquals(0L, vibrator.milliseconds)
    }

    @Test
    fun settingsKeepAwakeHudAndSimulationOff() {
        val viewModel = launch(granted = true)
        // Reads the flag straight from the activity window, which the settings collector sets or
        // clears.
        fun awake() = scenario.run {
            var on = false
            onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
            on
        }
        // Keeping the screen awake is on by default.
        assertTrue(awake())
        viewModel.setKeepScreenAwake(false)
        compose.waitForIdle()
        assertFalse(awake())
        viewModel.setHudMode(true)
        // Toggling from true turns HUD mode off.
        viewModel.toggleHudMode()
        assertFalse(viewModel.settings.value.hudMode)
        viewModel.setSimulationMode(true)
        waitFor { viewModel.tripState.value.isSimulated }
        viewModel.setSimulationMode(false)
        fix() // no speed or bearing: none is taken from the simulated route
        shown("GPS LOCKED (±4m)")
        assertEquals(0f, viewModel.tripState.value.bearingDegrees, 0f)
        assertFalse(relaunch().settings.value.keepScreenAwake)
    }

    @Test
    fun leavingStopsLocationUpdatesAndComingBackRestartsThem() {
        val viewModel = launch(granted = true)
        // Moving back to STARTED pauses the activity, so a fix sent while paused is not taken and
        // no lock appears.
        scenario.moveToState(Lifecycle.State.STARTED)
        fix(accuracy = 7f)
        assertFalse(viewModel.tripState.value.isGpsLocked)
        // Resuming restarts updates and takes the provider's last known fix.
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        shown("GPS LOCKED (±7m)") // the provider's last known fix
        fix(accuracy = 8f)
        shown("GPS LOCKED (±8m)")
    }
}

/**
 * Robolectric gives each test a new Application in the same JVM; the process-wide singletons that a
 * real process starts once (the view model factory's Application, the database) start again here.
 */
fun resetProcessSingletons() {
    // Reflection clears the private static fields directly: the factory's cached instance, so the
    // next factory uses the new Application, and the database, which is closed before its
    // reference is cleared.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    SpeedDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
        (it.get(null) as SpeedDatabase?)?.close()
        it.set(null, null)
    }
}
