package com.garnonia.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import org.json.JSONObject

// Drags an app item out of the window space. Only a mostly vertical drag picks the
// item up; the ghost follows the pointer and is dropped where it was released.

internal suspend fun AwaitPointerEventScope.appItemDrag(
    choose: () -> Unit,
    app: JSONObject,
    at: MutableState<Offset>,
    dragging: MutableState<Pair<JSONObject, Offset>?>,
    dropNow: State<(JSONObject, Offset) -> Unit>,
) {
    // requireUnconsumed is false so a press already consumed by another handler still starts the
    // drag.
    val down = awaitFirstDown(requireUnconsumed = false)
    var dragged = false
    val slop = awaitTouchSlopOrCancellation(down.id) { change, drag -> // claim the drag only when it is mostly vertical
        if (abs(drag.y) > abs(drag.x)) {
            dragged = true
            change.consume()
        }
    }
    // A horizontal or cancelled slop leaves the gesture unconsumed for other handlers, and nothing
    // is chosen or shown.
    if (slop != null && dragged) {
        choose()
        // The ghost position is the offset held in at plus the pointer position, read fresh on
        // every change so a moved origin is followed.
        dragging.value = app to (readAt(at) + slop.position)
        val end =
            drag(slop.id) { change ->
                dragging.value = dragging.value?.let { it.first to (readAt(at) + change.position) }
                change.consume()
            }
        // drag returns false when the pointer is cancelled; then no drop happens.
        if (end) {
            // Released rather than cancelled: hand the item and its last
            // position to the drop handler.
            dragging.value?.let { readDropNow(dropNow)(it.first, it.second) }
        }
        // Cleared on both release and cancel, so no ghost stays behind.
        dragging.value = null
    }
}

private inline val readAt get() = { at: MutableState<Offset> -> at.value }

private inline val readDropNow get() = { state: State<(JSONObject, Offset) -> Unit> -> state.value }
