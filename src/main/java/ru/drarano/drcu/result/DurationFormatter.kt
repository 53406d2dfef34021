/*
 * Turns a count of seconds into hours and minutes text, dropping any leftover seconds, with the
 * unit words taken from resources.
 */
package ru.drarano.drcu.result

import android.content.Context
import ru.drarano.drcu.R

class DurationFormatter {
    companion object {
        fun formatDuration(context: Context, durationInSeconds: Int): String {
            val resources = context.resources

            val hours = durationInSeconds / 3600
            val minutes = (durationInSeconds % 3600) / 60

            val hourStr = if (hours > 0) "$hours ${resources.getString(R.string.hour)}" else ""
            // A minute value from 1 to 9 is zero-padded only when hours are shown, so 3900 seconds
            // gives 1 hour then "05" minutes.
            var minuteStr = "${if (minutes in 1..9 && hours > 0) "0" else ""}${if (minutes > 0) "$minutes ${resources.getString(R.string.minute)}" else ""}"
            var resultString = "$hourStr${if (hours > 0) " " else ""}$minuteStr"
            // Durations under a minute, zero or negative, fall back to "0" with the minute word.
            if (resultString == "") {
                resultString = "0 ${resources.getString(R.string.minute)}"
            }
            return resultString
        }
    }
}
