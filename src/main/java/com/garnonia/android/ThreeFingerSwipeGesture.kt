package com.garnonia.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs
import kotlin.math.max

/**
 * Three-finger swipe, observed on the Initial pass: while at least three pointers are pressed their centroid
 * is tracked from where it was first seen, and all changes are consumed. Once the centroid has moved more than
 * 110 px along either axis, onSwipe is called once for the gesture with the dominant axis set to 1 (left / up)
 * or -1 (right / down) and the other axis 0.
 */
internal suspend fun AwaitPointerEventScope.threeFingerSwipeGesture(onSwipe: (keyDx: Int, keyDy: Int) -> Unit) {
    // The Initial pass sees the changes before children do, so consuming here hides them from
    // children.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var start: Offset? = null
    var fired = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val fingers = event.changes.filter { it.pressed }
        if (fingers.isEmpty()) { // all fingers lifted
            break
        }
        if (fingers.size >= 3) {
            val centroid = Offset(fingers.map { it.position.x }.average().toFloat(), fingers.map { it.position.y }.average().toFloat())
            // The start is fixed at the first event with three or more fingers, not at the first
            // down.
            val at = start ?: centroid.also { start = it }
            event.changes.forEach { it.consume() }
            val dx = centroid.x - at.x
            val dy = centroid.y - at.y
            // fired allows only one call per gesture, however far the centroid moves afterwards.
            if (!fired && max(abs(dx), abs(dy)) > 110f) {
                fired = true
                // On a tie the horizontal axis wins; for example dx -120 and dy 120 give
                // onSwipe(1, 0).
                if (abs(dx) >= abs(dy)) {
                    onSwipe(if (dx < 0f) 1 else -1, 0)
                } else {
                    onSwipe(0, if (dy < 0f) 1 else -1)
                }
            }
        } else if (start != null) { // once tracking has started, keep consuming while fewer fingers are down
            event.changes.forEach { it.consume() }
        }
    }
}
