package com.garnonia.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the receiver when the devices tab leaves composition. */
class DevicesTabDisposable(private val ctx: android.content.Context, private val r: DevicesTabReceiver,) : DisposableEffectResult {
    /**
     * Unregistering a receiver that is not registered throws, so the failure is ignored.
     */
    override fun dispose() { runCatching { ctx.unregisterReceiver(r) } }
}
