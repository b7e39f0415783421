/*
 * Shows a ticking elapsed time since an ISO-8601 instant, refreshed once a second, switching to
 * the theme's error color from ten minutes on. A launched loop rewrites the label state, and the
 * minute count is parsed back out of that label rather than read from the clock.
 */
package sk.galderen.kds.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

@Composable
fun KitchenTimer(
    sinceIso: String,
    modifier: Modifier = Modifier,
    color: Color = KdsPreparingAccent,
) {
    // Keying on sinceIso shows the new elapsed time at once when the start changes, instead of
    // after the next tick.
    var label by remember(sinceIso) { mutableStateOf(formatElapsed(sinceIso)) }
    // turns to the error color at 10 minutes
    val minutes = remember(label) {
        // With hours, "1:05:30" gives 1 * 60 + 5 = 65; otherwise "12:07" gives 12.
        val parts = label.split(":")
        if (parts.size > 2) (parts[0].toIntOrNull() ?: 0) * 60 + (parts[1].toIntOrNull() ?: 0)
        else parts[0].toIntOrNull() ?: 0
    }
    LaunchedEffect(sinceIso) {
        while (true) {
            label = formatElapsed(sinceIso)
            delay(1_000L)
        }
    }
    Text(
        text = label,
        modifier = modifier,
        color = if (minutes >= 10) MaterialTheme.colorScheme.error else color,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}

private fun formatElapsed(sinceIso: String): String {
    // An unparseable start shows "0:00", and a future start is clamped to zero seconds below.
    val start = runCatching { Instant.parse(sinceIso) }.getOrNull() ?: return "0:00"
    val now = Clock.System.now()
    val totalSeconds = (now - start).inWholeSeconds.coerceAtLeast(0)
    val mins = totalSeconds / 60
    val secs = totalSeconds % 60
    // For 3725 seconds: 62 minutes and 5 seconds, so 1 hour 2 minutes, giving "1:02:05".
    return if (mins >= 60) {
        val h = mins / 60
        val m = mins % 60
        "%d:%02d:%02d".format(h, m, secs)
    } else {
        "%d:%02d".format(mins, secs)
    }
}
