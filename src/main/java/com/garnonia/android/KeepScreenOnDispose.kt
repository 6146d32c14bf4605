package com.garnonia.android

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Apaga [View.setKeepScreenOn] al salir de la composición. */
internal class KeepScreenOnDispose(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // This always sets the flag to false and does not restore any earlier value.
        view.keepScreenOn = false
    }
}
