/*
 * Draws the speed gauge. The reading is converted from m/s into the chosen unit, turned into a 0
 * to 1 fraction of the unit's full scale, and that fraction sets both the filled arc and the
 * needle angle on a Canvas. The track, eleven ticks, arc and needle are drawn in that order, and
 * the numeric speed with its unit label sits in a centred column over the Canvas. The arc and
 * needle share one accent colour, which depends on the speed limit.
 */
package com.ralmelin.speedometer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralmelin.speedometer.domain.SpeedUnit
import com.ralmelin.speedometer.ui.theme.DialTrackInactive
import com.ralmelin.speedometer.ui.theme.DialTrackTick
import com.ralmelin.speedometer.ui.theme.SpeedCyan
import com.ralmelin.speedometer.ui.theme.SpeedDanger
import com.ralmelin.speedometer.ui.theme.TextPrimary
import com.ralmelin.speedometer.ui.theme.TextSecondary
import kotlin.math.cos
import kotlin.math.sin

/**
 * Compose angles start at 3 o'clock and increase clockwise because y points down, so 135° is lower
 * left; with the 270° sweep the arc ends at 45°, lower right, and leaves its gap at the bottom.
 */
private const val START_ANGLE = 135f
private const val SWEEP_ANGLE = 270f

/**
 * The gauge: a 270 degree arc from 0 to unit.maxGaugeSpeed() with a needle and the speed in the
 * chosen unit. Above speedLimit (in that unit; 0 or less is off) it turns SpeedDanger. In HUD mode
 * the whole dial is mirrored left to right, to be read as a windshield reflection.
 */
@Composable
fun SpeedDial(
    speedMps: Float,
    unit: SpeedUnit,
    speedLimit: Int,
    hudMode: Boolean,
    dialSize: Dp,
    modifier: Modifier = Modifier
) {
    val speed = unit.convertSpeed(speedMps)
    // Clamping keeps the needle on the arc: negative speeds pin it to 0 and speeds above the
    // maximum pin it to the end. Example: if maxGaugeSpeed() were 200, 72 km/h would give 0.36.
    val fraction = (speed / unit.maxGaugeSpeed()).coerceIn(0f, 1f)
    // The comparison uses the converted speed, so the limit is read in the same unit as the dial.
    val accent = if (speedLimit > 0 && speed > speedLimit) SpeedDanger else SpeedCyan

    Box(
        modifier = modifier
            .size(dialSize)
            .graphicsLayer(scaleX = if (hudMode) -1f else 1f),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The stroke is 6% of the shorter side, and the radius is inset by one stroke so the
            // round-capped arc stays in bounds. Example: a 300 px dial gives an 18 px stroke and a
            // 132 px radius.
            val stroke = size.minDimension * 0.06f
            val radius = size.minDimension / 2f - stroke
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2f, radius * 2f)
            drawArc(DialTrackInactive, START_ANGLE, SWEEP_ANGLE, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
            // The fill sweeps in proportion to the reading: a fraction of 0.5 sweeps 135° and ends
            // straight up at 270°.
            drawArc(accent, START_ANGLE, SWEEP_ANGLE * fraction, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
            // The point at angleDegrees on a circle of radius r around the centre.
            fun at(angleDegrees: Float, r: Float): Offset {
                val a = Math.toRadians(angleDegrees.toDouble())
                // With y pointing down, sin is positive below the centre, so 90° is straight down,
                // matching drawArc's angles.
                return Offset(center.x + r * cos(a).toFloat(), center.y + r * sin(a).toFloat())
            }
            // Ticks run from radius − 2·stroke to radius − stroke, inside the track, so they never
            // overlap the arc.
            val tickOuter = radius - stroke
            // 0..10 is inclusive: eleven ticks 27° apart, the first at the start of the arc and
            // the last at its end.
            for (i in 0..10) {
                val angle = START_ANGLE + SWEEP_ANGLE * i / 10f
                drawLine(DialTrackTick, at(angle, tickOuter - stroke), at(angle, tickOuter), strokeWidth = stroke / 3f)
            }
            // The needle ends 2.5 strokes inside the radius, just short of the ticks' inner ends,
            // and its angle comes from the same clamped fraction as the arc.
            drawLine(
                accent,
                center,
                at(START_ANGLE + SWEEP_ANGLE * fraction, radius - stroke * 2.5f),
                strokeWidth = stroke / 2f,
                cap = StrokeCap.Round
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // formatSpeed receives the raw m/s value, not the clamped fraction, so the number
            // keeps counting past the end of the gauge.
            Text(text = unit.formatSpeed(speedMps), color = TextPrimary, fontSize = 64.sp, fontWeight = FontWeight.Bold)
            Text(text = unit.label, color = TextSecondary, fontSize = 16.sp)
        }
    }
}
