/*
 * Persists the user's speedometer settings in a private SharedPreferences file and mirrors them in
 * a StateFlow of UserSettings. The flow is seeded once from disk at construction. Each setter
 * writes one key and then replaces the flow value with a copy that differs only in that field, so
 * collectors see the change without a reload.
 */
package com.ralmelin.speedometer.data.preferences

import android.content.Context
import android.content.SharedPreferences
import com.ralmelin.speedometer.domain.SpeedUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SpeedPreferences(context: Context) {

    /**
     * Declared before _settings because property initializers run in order, and loadSettings reads
     * prefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("indic_speed_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_UNIT = "pref_speed_unit"
        private const val KEY_SPEED_LIMIT = "pref_speed_limit"
        private const val KEY_KEEP_AWAKE = "pref_keep_awake"
        private const val KEY_SIMULATION = "pref_simulation_mode"
        private const val KEY_HUD_MODE = "pref_hud_mode"
    }

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<UserSettings> = _settings.asStateFlow()

    /**
     * Missing keys take the same defaults as UserSettings. A stored unit name that matches no
     * SpeedUnit constant falls back to KMH instead of throwing.
     */
    private fun loadSettings(): UserSettings {
        val unitStr = prefs.getString(KEY_UNIT, "KMH") ?: "KMH"
        val unit = try {
            SpeedUnit.valueOf(unitStr)
        } catch (e: Exception) {
            SpeedUnit.KMH
        }
        
        return UserSettings(
            speedUnit = unit,
            speedLimitAlert = prefs.getInt(KEY_SPEED_LIMIT, 80),
            keepScreenAwake = prefs.getBoolean(KEY_KEEP_AWAKE, true),
            simulationMode = prefs.getBoolean(KEY_SIMULATION, false),
            hudMode = prefs.getBoolean(KEY_HUD_MODE, false)
        )
    }

    fun setSpeedUnit(unit: SpeedUnit) {
        // apply() writes to disk asynchronously, so the flow value is replaced here without
        // waiting for the write to finish.
        prefs.edit().putString(KEY_UNIT, unit.name).apply()
        _settings.value = _settings.value.copy(speedUnit = unit)
    }

    fun setSpeedLimit(limit: Int) {
        prefs.edit().putInt(KEY_SPEED_LIMIT, limit).apply()
        _settings.value = _settings.value.copy(speedLimitAlert = limit)
    }

    fun setKeepScreenAwake(awake: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_AWAKE, awake).apply()
        _settings.value = _settings.value.copy(keepScreenAwake = awake)
    }

    fun setSimulationMode(simulate: Boolean) {
        prefs.edit().putBoolean(KEY_SIMULATION, simulate).apply()
        _settings.value = _settings.value.copy(simulationMode = simulate)
    }

    fun setHudMode(hud: Boolean) {
        prefs.edit().putBoolean(KEY_HUD_MODE, hud).apply()
        _settings.value = _settings.value.copy(hudMode = hud)
    }
}
