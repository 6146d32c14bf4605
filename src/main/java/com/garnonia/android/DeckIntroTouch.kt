package com.garnonia.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consume todos los eventos de puntero sobre la tarjeta intro
 * mientras quede algún puntero pulsado.
 */
internal suspend fun PointerInputScope.deckIntroTouch() {
    awaitEachGesture {
        while (true) {
            val event = awaitPointerEvent()
            // Consuming every change stops anything below the card from reacting.
            event.changes.forEach { it.consume() }
            val anyPressed = event.changes.any { it.pressed }
            // The gesture ends once no pointer is pressed or an event has no changes.
            if (event.changes.isEmpty() || !anyPressed) break
        }
    }
}
