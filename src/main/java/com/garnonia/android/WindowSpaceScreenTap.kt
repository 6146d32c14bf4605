package com.garnonia.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.json.JSONObject

/**
 * Tap on the window space: the tap position, relative to the space's size, is resolved to a snap zone and
 * taps outside any zone are ignored. With an item in hand it is placed in that zone; otherwise, when nothing
 * is picked, the zone is armed, or disarmed when the armed zone is tapped again.
 */
internal class WindowSpaceScreenTap(
    private val held: JSONObject?,
    private val put: (JSONObject, JSONObject) -> Unit,
    private val picked: List<JSONObject>,
    private val armed: MutableState<JSONObject?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures {
            // Positions are divided by the space size, so zones are looked up in fractions of it;
            // for example x 300 on a width of 600 gives 0.5.
            val zone = snapZone(it.x / size.width, it.y / size.height) ?: return@detectTapGestures
            // A held item takes priority over arming, even when items are picked.
            if (held != null) {
                put(held, zone) // place the held item in the tapped zone
            } else if (picked.isEmpty()) { // nothing picked: toggle the armed zone
                // Zones are compared by their JSON text, not by identity, so an equal zone built
                // anew still disarms.
                val current = armed.value
                armed.value =
                    if (current != null && current.toString() == zone.toString()) null else zone
            }
        }
}

/**
 * The snap zone under a tap at (fx, fy), in fractions of the display as {x, y, w, h}: the space is cut
 * in thirds, so corners give quarters, edges halves and the middle the whole display; null outside.
 */
fun snapZone(fx: Float, fy: Float): JSONObject? {
    if (fx !in 0f..1f || fy !in 0f..1f) return null
    val col = (fx * 3).toInt().coerceAtMost(2)
    val row = (fy * 3).toInt().coerceAtMost(2)
    return JSONObject().put("x", if (col == 2) 0.5 else 0.0).put("y", if (row == 2) 0.5 else 0.0)
        .put("w", if (col == 1) 1.0 else 0.5).put("h", if (row == 1) 1.0 else 0.5)
}
