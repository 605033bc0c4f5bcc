/*
 * Formats trip times for display: elapsed seconds as clock text, and epoch milliseconds as a date
 * in the default time zone.
 */
package com.ralmelin.speedometer.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {
    // Whole seconds as HH:MM:SS; hours keep counting past 24.
    fun formatDuration(seconds: Long): String {
        // Example: 3725 s gives 1, 2 and 5, so the result is "01:02:05".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
    }

    fun formatDateTime(millis: Long): String {
        return SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(Date(millis))
    }
}
