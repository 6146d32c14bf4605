package com.garnonia.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Marca la hoja completa como tocada tras una pulsación que termina en soltar o cancelar. */
internal suspend fun AwaitPointerEventScope.deckFullTouch(
    touched: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The Initial pass sees the press before child handlers do, and requireUnconsumed = false
    // still catches presses that children have already consumed.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    waitForUpOrCancellation(pass = PointerEventPass.Initial)
    // This runs after either release or cancellation, because the result of
    // waitForUpOrCancellation is ignored.
    touched.value = true
}
