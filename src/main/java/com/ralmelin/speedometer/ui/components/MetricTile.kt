/*
 * A stateless composable that draws one metric card; all text, colours and the icon come from its
 * parameters, so the caller formats the value and sizes the tile.
 */
package com.ralmelin.speedometer.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.speedometer.ui.theme.CockpitBorder
import com.ralmelin.speedometer.ui.theme.CockpitSurface
import com.ralmelin.speedometer.ui.theme.TextPrimary
import com.ralmelin.speedometer.ui.theme.TextSecondary

/**
 * One tile of the metrics grid: an accent icon and title above the value.
 */
@Composable
fun MetricTile(
    title: String,
    value: String,
    icon: ImageVector,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the Surface, so grid weight and size apply to the whole card;
    // the Surface itself sets only the shape, fill and 1 dp border.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = CockpitSurface,
        border = BorderStroke(1.dp, CockpitBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null because the icon is decorative; the title text next
                // to it already names the metric for accessibility.
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = accentColor)
                Spacer(modifier = Modifier.width(6.dp))
                // The title is small secondary text, so the value below is what stands out.
                Text(text = title, color = TextSecondary, fontSize = 11.sp)
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The value arrives already formatted, such as "0.00 km" or "00:00:00", and is drawn
            // exactly as given.
            Text(text = value, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
