/*
 * A stateless row of trip buttons. The caller owns the recording and paused flags and passes one
 * callback per action; the row only decides which buttons appear. Every button gets weight 1, so
 * whatever is shown shares the width equally. ControlButton fixes the shape and takes its two
 * colours from the caller.
 */
package com.ralmelin.speedometer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralmelin.speedometer.ui.theme.CockpitElevated
import com.ralmelin.speedometer.ui.theme.SpeedCyan
import com.ralmelin.speedometer.ui.theme.SpeedDanger
import com.ralmelin.speedometer.ui.theme.SpeedSuccess
import com.ralmelin.speedometer.ui.theme.SpeedWarning

/**
 * "Start Trip" while idle; while recording "Pause" or "Resume", "Save" and "Reset".
 */
@Composable
fun TripControls(
    isRecording: Boolean,
    isPaused: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // When not recording, isPaused is ignored and Start Trip fills the whole row.
        if (!isRecording) {
            ControlButton("Start Trip", SpeedCyan, Color.Black, onStart, Modifier.weight(1f))
        } else {
            // Pause and Resume take the same slot, so recording always shows three equal buttons.
            if (isPaused) {
                ControlButton("Resume", SpeedSuccess, Color.Black, onResume, Modifier.weight(1f))
            } else {
                ControlButton("Pause", SpeedWarning, Color.Black, onPause, Modifier.weight(1f))
            }
            // Save and Reset use the elevated surface with coloured text, unlike the filled Start,
            // Pause and Resume buttons with black text.
            ControlButton("Save", CockpitElevated, SpeedCyan, onSave, Modifier.weight(1f))
            ControlButton("Reset", CockpitElevated, SpeedDanger, onReset, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ControlButton(text: String, container: Color, content: Color, onClick: () -> Unit, modifier: Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content)
    ) {
        Text(text)
    }
}
