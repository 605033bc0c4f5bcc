/*
 * Immutable settings snapshot whose defaults match SpeedPreferences' fallbacks for absent keys;
 * each setter updates it through copy().
 */
package com.ralmelin.speedometer.data.preferences

import com.ralmelin.speedometer.domain.SpeedUnit

data class UserSettings(
    val speedUnit: SpeedUnit = SpeedUnit.KMH,
    val speedLimitAlert: Int = 80,
    val keepScreenAwake: Boolean = true,
    val simulationMode: Boolean = false,
    val hudMode: Boolean = false
)
