/*
 * Connects the speedometer screen to location readings, trip recording, user settings and the
 * saved-trip database. In init, each location reading goes to the trip recorder and is then
 * checked against the speed-limit alert, while a separate loop advances the trip clock once per
 * second. The UI observes settings, trips and flags through StateFlows and calls the start, stop
 * and trip-control methods. Database work is launched in viewModelScope, and onCleared cancels the
 * timer and stops the location engine.
 */
package com.ralmelin.speedometer.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.speedometer.data.database.SpeedDatabase
import com.ralmelin.speedometer.data.database.TripDao
import com.ralmelin.speedometer.data.model.TripEntity
import com.ralmelin.speedometer.data.preferences.SpeedPreferences
import com.ralmelin.speedometer.data.preferences.UserSettings
import com.ralmelin.speedometer.domain.LocationEngine
import com.ralmelin.speedometer.domain.SpeedUnit
import com.ralmelin.speedometer.domain.TripRecorder
import com.ralmelin.speedometer.domain.TripState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SpeedViewModel(application: Application) : AndroidViewModel(application) {

    private val db = SpeedDatabase.getInstance(application)
    private val tripDao: TripDao = db.tripDao()
    private val prefs = SpeedPreferences(application)
    private val locationEngine = LocationEngine(application)
    internal val tripRecorder = TripRecorder()

    // Exposed StateFlows
    val settings: StateFlow<UserSettings> = prefs.settings
    /**
     * The saved-trip query stays shared while collected and for 5 seconds after the last collector
     * leaves, so a brief gap such as a configuration change does not restart it; until the first
     * result arrives it holds an empty list.
     */
    val trips: StateFlow<List<TripEntity>> = tripDao.getAllTrips().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )
    val tripState: StateFlow<TripState> = tripRecorder.tripState

    private val _hasLocationPermission = MutableStateFlow(false)
    val hasLocationPermission = _hasLocationPermission.asStateFlow()

    private val _saveSuccessMessage = MutableStateFlow<String?>(null)
    val saveSuccessMessage = _saveSuccessMessage.asStateFlow()

    private var timerJob: Job? = null
    /**
     * Millisecond timestamp of the last alert vibration; starting at 0 lets the first over-limit
     * reading vibrate immediately.
     */
    private var lastVibratedAt = 0L

    init {
        // Collect locations and feed them to TripRecorder
        viewModelScope.launch {
            // Runs for the life of viewModelScope; the recorder sees each reading before the alert
            // check does.
            locationEngine.reading.collect { reading ->
                tripRecorder.processLocation(reading)
                checkSpeedLimitAlert(reading.speedMps)
            }
        }

        // Tick the trip timer once per second for duration tracking
        timerJob = viewModelScope.launch {
            // The delay comes before the tick, so the first tick lands one second after creation;
            // the loop ends when timerJob or the scope is cancelled.
            while (isActive) {
                delay(1000)
                tripRecorder.tickSecond()
            }
        }
    }

    fun setLocationPermissionGranted(granted: Boolean) {
        _hasLocationPermission.value = granted
        if (granted) {
            startLocationEngine()
        } else {
            // In simulation mode the engine keeps running after permission is revoked, so
            // simulated readings continue.
            if (!settings.value.simulationMode) {
                locationEngine.stopListening()
            }
        }
    }

    fun startLocationEngine() {
        locationEngine.startListening(
            useSimulation = settings.value.simulationMode,
            scope = viewModelScope
        )
    }

    fun stopLocationEngine() {
        locationEngine.stopListening()
    }

    fun onResume() {
        val s = settings.value
        // Listening resumes only with permission or in simulation mode; otherwise resuming does
        // nothing.
        if (_hasLocationPermission.value || s.simulationMode) {
            locationEngine.startListening(
                useSimulation = s.simulationMode,
                scope = viewModelScope
            )
        }
    }

    fun onPause() {
        locationEngine.stopListening()
    }

    // Settings Controls
    fun setSpeedUnit(unit: SpeedUnit) = prefs.setSpeedUnit(unit)
    fun setSpeedLimit(limit: Int) = prefs.setSpeedLimit(limit)
    fun setKeepScreenAwake(awake: Boolean) = prefs.setKeepScreenAwake(awake)
    fun setHudMode(hud: Boolean) = prefs.setHudMode(hud)
    fun toggleHudMode() = prefs.setHudMode(!settings.value.hudMode)

    fun setSimulationMode(simulate: Boolean) {
        prefs.setSimulationMode(simulate)
        // Restart the location engine with the new simulation setting
        locationEngine.stopListening()
        // Stopping first and then starting switches a running engine to the new source.
        locationEngine.startListening(
            useSimulation = simulate,
            scope = viewModelScope
        )
    }

    // Recording Controls
    fun startTrip() = tripRecorder.startTrip()
    fun pauseTrip() = tripRecorder.pauseTrip()
    fun resumeTrip() = tripRecorder.resumeTrip()
    fun resetTrip() = tripRecorder.resetTrip()

    fun saveTrip(customTitle: String? = null) {
        viewModelScope.launch {
            // The entity is built from the recorder's current state, and the reset runs only after
            // the insert returns, so the trip is not cleared before it is stored.
            val entity = tripRecorder.createTripEntity(customTitle)
            tripDao.insertTrip(entity)
            _saveSuccessMessage.value = "Trip saved successfully!"
            // Reset trip after save
            tripRecorder.resetTrip()
        }
    }
    
    fun dismissSaveSuccess() {
        _saveSuccessMessage.value = null
    }

    // Trip history management
    fun deleteTrip(trip: TripEntity) {
        viewModelScope.launch {
            tripDao.deleteTrip(trip)
        }
    }

    fun clearAllTrips() {
        viewModelScope.launch {
            tripDao.clearAllTrips()
        }
    }

    private fun checkSpeedLimitAlert(speedMps: Float) {
        val limit = settings.value.speedLimitAlert
        // A limit of zero or below turns the alert off.
        if (limit <= 0) return
        
        // The speed is converted into the user's chosen unit so it is compared with the limit in
        // that same unit.
        val currentSpeed = settings.value.speedUnit.convertSpeed(speedMps)
        
        if (currentSpeed > limit) {
            // Example: after a vibration at 10000 ms, readings at 12000 and 13500 are skipped
            // because the gap must exceed 3500, and a reading at 13501 vibrates again.
            val now = System.currentTimeMillis()
            // Vibrate at most once every 3.5 seconds
            if (now - lastVibratedAt > 3500) {
                lastVibratedAt = now
                vibrateAlert()
            }
        }
    }

    private fun vibrateAlert() {
        try {
            val app = getApplication<Application>()
            // API 31 and later use the VibratorManager's default vibrator, while older versions
            // use the Vibrator service; both give a 200 ms pulse, and a missing service makes the
            // safe cast null, so nothing vibrates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(
                    VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                @Suppress("DEPRECATION")
                val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(200)
            }
        } catch (e: Exception) {
            // Vibration failures are ignored
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the timer and stopping the engine releases the work begun in init and by
        // startListening.
        timerJob?.cancel()
        locationEngine.stopListening()
    }
}
