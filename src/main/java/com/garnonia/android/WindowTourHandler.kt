package com.garnonia.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes every pointer change of each gesture until no pointer is pressed any more, so nothing beneath
 * receives it.
 */
internal object WindowTourHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        awaitEachGesture {
          var event = awaitPointerEvent()
          while (true) {
            // Consumed before the exit check, so the final release is swallowed too.
            event.changes.forEach { it.consume() }
            // An event with no changes also ends the gesture, so the loop cannot wait forever on
            // an empty event.
            if (event.changes.isEmpty() || !event.changes.any { it.pressed }) break
            event = awaitPointerEvent()
          }
        }
}
