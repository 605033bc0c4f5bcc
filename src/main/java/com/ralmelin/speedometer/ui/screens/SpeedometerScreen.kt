/*
 * Builds the main trip screen as one composable that turns the view model's trip state, settings,
 * permission flag and save message into a scrolling dashboard, and turns taps into view model
 * calls. Data flows one way: the collected state drives the status badge, dial, telemetry strip
 * and metric tiles, while buttons call setSpeedUnit, toggleHudMode, setSimulationMode and the trip
 * methods. Three pieces of local state, two dialog flags and the typed title, decide whether the
 * save or reset dialog is drawn below the column. A keyed effect shows each save message in the
 * host's snackbar and then calls dismissSaveSuccess.
 */
package com.ralmelin.speedometer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralmelin.speedometer.domain.BearingFormatter
import com.ralmelin.speedometer.domain.SpeedUnit
import com.ralmelin.speedometer.domain.TimeFormatter
import com.ralmelin.speedometer.ui.components.MetricTile
import com.ralmelin.speedometer.ui.components.SpeedDial
import com.ralmelin.speedometer.ui.components.TripControls
import com.ralmelin.speedometer.ui.theme.CockpitBorder
import com.ralmelin.speedometer.ui.theme.CockpitElevated
import com.ralmelin.speedometer.ui.theme.CockpitSurface
import com.ralmelin.speedometer.ui.theme.MidnightBg
import com.ralmelin.speedometer.ui.theme.SpeedCyan
import com.ralmelin.speedometer.ui.theme.SpeedDanger
import com.ralmelin.speedometer.ui.theme.SpeedSky
import com.ralmelin.speedometer.ui.theme.SpeedSuccess
import com.ralmelin.speedometer.ui.theme.SpeedWarning
import com.ralmelin.speedometer.ui.theme.TextPrimary
import com.ralmelin.speedometer.ui.theme.TextSecondary
import com.ralmelin.speedometer.ui.viewmodel.SpeedViewModel

/**
 * Main speedometer screen.
 * Shows the GPS fix status badge, unit and HUD toggles, the speed dial, the altitude/bearing strip,
 * trip metric tiles and trip controls, plus the save and reset trip dialogs.
 */
@Composable
fun SpeedometerScreen(
    viewModel: SpeedViewModel,
    onRequestPermission: () -> Unit,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    // collectAsState with no initial value reads the current value of each flow, and any new
    // emission recomposes the whole screen, so every derived string below is rebuilt from fresh
    // values.
    val tripState by viewModel.tripState.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val isGranted by viewModel.hasLocationPermission.collectAsState()
    val snackbarMsg by viewModel.saveSuccessMessage.collectAsState()

    // Save and reset dialog state
    var showSaveDialog by remember { mutableStateOf(false) }
    // The typed title lives here rather than in the dialog, so it outlasts the dialog closing.
    // onSave clears it to an empty string each time the dialog is opened.
    var tripTitleInput by remember { mutableStateOf("") }
    // These flags use remember rather than rememberSaveable, so they survive recomposition but
    // start again as false when the composable leaves the composition.
    var showResetDialog by remember { mutableStateOf(false) }

    // Show Snackbar alert when trip is saved
    LaunchedEffect(snackbarMsg) {
        // The effect restarts whenever the message changes. A null message does nothing.
        // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
        // dismissSaveSuccess called. If a new message arrives first, the running effect is
        // cancelled and that call is skipped for the older message.
        snackbarMsg?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.dismissSaveSuccess()
        }
    }

    // Background is applied before verticalScroll so it fills the visible area. Padding comes
    // after, so it sits inside the scrolled content and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MidnightBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- Top Bar Row: Sensor Diagnostic and Display Toggles ---
        val statusText = when {
            // Order sets priority. Simulation wins even without permission, a GPS lock comes next,
            // and a granted permission without a lock means the app is still searching.
            tripState.isSimulated -> "SIMULATED ROUTE"
            // toInt truncates toward zero, so an accuracy of 4.8 m shows as "±4m".
            tripState.isGpsLocked -> "GPS LOCKED (±${tripState.accuracyMeters.toInt()}m)"
            isGranted -> "SEARCHING FIX..."
            else -> "NO GPS ACCESS"
        }
        // Same branch order as statusText, so the colour always matches the label: sky, success,
        // warning, then danger.
        val statusColor = when {
            tripState.isSimulated -> SpeedSky
            tripState.isGpsLocked -> SpeedSuccess
            isGranted -> SpeedWarning
            else -> SpeedDanger
        }

        // SpaceBetween pins the badge to the left edge and the unit and HUD controls to the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // GPS fix status badge
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = statusColor.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, statusColor.copy(alpha = 0.5f))
            ) {
                // The badge content is a coloured dot, a gap and the status label, all sharing
                // statusColor. The surface behind uses the same colour at lower alpha.
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // clip must come before background so the 7 dp square is painted as a circle.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(statusColor)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = statusText,
                        color = statusColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // High-level Control Actions (Unit Toggle + Flip Mode)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggle Unit Button
                Surface(
                    modifier = Modifier.clickable {
                        // Each tap moves one step around a fixed cycle: KMH to MPH to KNOTS to MPS
                        // and back to KMH. The when has no else, so it compiles only while these
                        // four branches cover every SpeedUnit. A new unit needs its own branch
                        // here.
                        val nextUnit = when (settings.speedUnit) {
                            SpeedUnit.KMH -> SpeedUnit.MPH
                            SpeedUnit.MPH -> SpeedUnit.KNOTS
                            SpeedUnit.KNOTS -> SpeedUnit.MPS
                            SpeedUnit.MPS -> SpeedUnit.KMH
                        }
                        // The lambda reads settings as of the last recomposition. The new unit
                        // shows on screen only once the settings flow emits it.
                        viewModel.setSpeedUnit(nextUnit)
                    },
                    shape = RoundedCornerShape(12.dp),
                    color = CockpitElevated,
                    border = BorderStroke(1.dp, CockpitBorder)
                ) {
                    // The chip shows the current unit's label in upper case, not the next unit in
                    // the cycle.
                    Text(
                        text = settings.speedUnit.label.uppercase(),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = SpeedCyan,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Windshield HUD Flip Mode Toggle Button
                IconButton(
                    onClick = { viewModel.toggleHudMode() },
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (settings.hudMode) SpeedCyan else CockpitElevated)
                ) {
                    // When HUD mode is on, the button background turns cyan and the icon turns
                    // black for contrast. When it is off, the icon uses the secondary text colour
                    // on the elevated surface.
                    Icon(
                        imageVector = Icons.Default.Flip,
                        contentDescription = "HUD Windshield Mode",
                        modifier = Modifier.size(18.dp),
                        tint = if (settings.hudMode) Color.Black else TextSecondary
                    )
                }
            }
        }

        // --- Permission Warning ---
        if (!isGranted && !settings.simulationMode) {
            // The warning card shows only when location permission is missing and simulation mode
            // is off. Turning on either one hides it on the next recomposition.
            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = CockpitSurface),
                border = BorderStroke(1.dp, SpeedWarning.copy(alpha = 0.5f))
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.LocationOn, contentDescription = null, tint = SpeedWarning)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("GPS Location Required", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Grant precise location access to track real-world velocity, distance, and heading in real time.",
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Both buttons carry weight(1f), so the row's width, minus the 8 dp gap,
                        // is split evenly between them.
                        Button(
                            onClick = onRequestPermission,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = SpeedCyan, contentColor = Color.Black)
                        ) {
                            Text("Grant GPS")
                        }
                        // This button turns simulation on through the view model. Once settings
                        // report simulationMode true, the condition above removes the card and the
                        // badge switches to SIMULATED ROUTE.
                        Button(
                            onClick = { viewModel.setSimulationMode(true) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = CockpitElevated, contentColor = SpeedSky)
                        ) {
                            Text("Simulate Driving")
                        }
                    }
                }
            }
        }

        // The dial below receives the raw speed in metres per second plus the selected unit, the
        // speed limit setting and the HUD flag. It is drawn at a fixed 280 dp.
        Spacer(modifier = Modifier.height(4.dp))

        // --- Speed Dial (HUD Style) ---
        SpeedDial(
            speedMps = tripState.currentSpeedMps,
            unit = settings.speedUnit,
            speedLimit = settings.speedLimitAlert,
            hudMode = settings.hudMode,
            dialSize = 280.dp
        )

        // The strip below puts altitude and bearing side by side with SpaceAround, separated by a
        // 1 dp vertical divider.
        Spacer(modifier = Modifier.height(8.dp))

        // --- Directional Compass and Telemetry Strip ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(CockpitSurface)
                .border(1.dp, CockpitBorder, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Altitude
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The altitude text truncates with toInt, so 123.9 m shows as "ALT: 123 m" and
                // -0.6 m shows as "ALT: 0 m". Metres are used whatever speed unit is selected.
                Icon(Icons.Default.Terrain, contentDescription = null, modifier = Modifier.size(16.dp), tint = SpeedSky)
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "ALT: ${tripState.altitudeMeters.toInt()} m",
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Directional Bearing
            Box(Modifier.width(1.dp).height(16.dp).background(CockpitBorder))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Navigation, contentDescription = null, modifier = Modifier.size(16.dp), tint = SpeedCyan)
                Spacer(modifier = Modifier.width(6.dp))
                // Turning the bearing in degrees into display text is left entirely to
                // BearingFormatter.formatBearing.
                Text(
                    text = BearingFormatter.formatBearing(tripState.bearingDegrees),
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // --- Metrics Dashboard Grids ---
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The dashboard is two rows of two tiles. Each tile has weight(1f), so both halves of
            // a row stay equal in width whatever their text length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Distance goes through the selected unit's formatDistance, so the tile follows
                // the unit toggle without any conversion on this screen.
                MetricTile(
                    title = "Trip Distance",
                    value = settings.speedUnit.formatDistance(tripState.totalDistanceMeters),
                    icon = Icons.Default.Straighten,
                    accentColor = SpeedCyan,
                    modifier = Modifier.weight(1f)
                )
                // Elapsed seconds are formatted by TimeFormatter.formatDuration. The save dialog
                // uses the same call, so both show the same text.
                MetricTile(
                    title = "Elapsed Time",
                    value = TimeFormatter.formatDuration(tripState.elapsedSeconds),
                    icon = Icons.Default.Timer,
                    accentColor = SpeedSky,
                    modifier = Modifier.weight(1f)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Max and average speeds are stored in metres per second. The unit's formatSpeed
                // gives the number and its label is appended after a space.
                MetricTile(
                    title = "Max Speed",
                    value = "${settings.speedUnit.formatSpeed(tripState.maxSpeedMps)} ${settings.speedUnit.label}",
                    icon = Icons.AutoMirrored.Filled.TrendingUp,
                    accentColor = SpeedWarning,
                    modifier = Modifier.weight(1f)
                )
                MetricTile(
                    title = "Avg Speed",
                    value = "${settings.speedUnit.formatSpeed(tripState.avgSpeedMps)} ${settings.speedUnit.label}",
                    icon = Icons.Default.Speed,
                    accentColor = SpeedCyan,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // TripControls decides which buttons appear from isRecording and isPaused. Start, pause
        // and resume go straight to the view model, while save and reset go through this screen's
        // dialogs.
        Spacer(modifier = Modifier.height(12.dp))

        // --- Controls ---
        TripControls(
            isRecording = tripState.isRecording,
            isPaused = tripState.isPaused,
            onStart = { viewModel.startTrip() },
            onPause = { viewModel.pauseTrip() },
            onResume = { viewModel.resumeTrip() },
            onSave = {
                tripTitleInput = ""
                showSaveDialog = true
            },
            onReset = {
                // Ask for confirmation only when an active trip has covered a meaningful distance
                if (tripState.isRecording && tripState.totalDistanceMeters > 50.0) {
                    // Example: a recording trip at 120 m opens this dialog, while a recording trip
                    // at 30 m, or a stopped trip at any distance, resets at once. Exactly 50.0 m
                    // does not count, because the test is strictly greater.
                    showResetDialog = true
                } else {
                    // With no confirmation needed, the reset runs straight away in the same click.
                    viewModel.resetTrip()
                }
            }
        )

        // Bottom spacing keeps the controls clear of the screen edge when the column is scrolled
        // to its end.
        Spacer(modifier = Modifier.height(16.dp))
    }

    // --- Save Trip Dialog ---
    if (showSaveDialog) {
        // Both dialogs are declared after the column, so they are not part of the scrolled
        // content. Because this dialog reads tripState live, the distance and time in its text
        // keep updating while it is open.
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            title = { Text("Save Trip Session", color = TextPrimary) },
            text = {
                Column {
                    // The summary uses the same formatters as the tiles, so it matches what the
                    // dashboard shows at that moment.
                    Text(
                        text = "Distance: ${settings.speedUnit.formatDistance(tripState.totalDistanceMeters)}  •  Time: ${TimeFormatter.formatDuration(tripState.elapsedSeconds)}",
                        color = TextSecondary,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The field keeps the input exactly as typed. The confirm button trims it
                    // before calling saveTrip, so " Commute " is saved as "Commute" and
                    // whitespace-only input becomes empty.
                    OutlinedTextField(
                        value = tripTitleInput,
                        onValueChange = { tripTitleInput = it },
                        label = { Text("Trip Route Title (Optional)") },
                        placeholder = { Text("e.g. Morning Commute / Kashmir Tour") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.saveTrip(tripTitleInput.trim())
                        showSaveDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = SpeedCyan, contentColor = Color.Black)
                ) {
                    // Confirming calls saveTrip first and then hides the dialog in the same click.
                    // Any feedback reaches the screen only through saveSuccessMessage and the
                    // effect above.
                    Text("Commit Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveDialog = false }) {
                    // Cancelling or dismissing the dialog leaves the typed title in state, but the
                    // next onSave clears it before the dialog opens again.
                    Text("Cancel")
                }
            },
            containerColor = CockpitElevated
        )
    }

    // --- Reset Trip Confirmation Dialog ---
    if (showResetDialog) {
        // The reset dialog is reached only through the distance check in onReset. Its message
        // reads the current distance, so the figure keeps growing if the trip is still moving.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text("Reset Active Trip?", color = TextPrimary) },
            text = {
                Text(
                    "You have covered ${settings.speedUnit.formatDistance(tripState.totalDistanceMeters)}. Are you sure you want to discard this trip without saving?",
                    color = TextSecondary,
                    fontSize = 13.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.resetTrip()
                        showResetDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = SpeedDanger, contentColor = Color.White)
                ) {
                    // The confirm button is coloured as dangerous. Clicking it calls resetTrip,
                    // which discards the trip without saving, and then closes the dialog.
                    Text("Discard & Reset")
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) {
                    // Cancel and dismissal only clear the flag. The trip keeps recording
                    // untouched.
                    Text("Cancel")
                }
            },
            containerColor = CockpitElevated
        )
    }
}
