package com.garnonia.android

import androidx.compose.runtime.DisposableEffectResult

/** Tells the PC media side the page is closed when the media tab leaves composition. */
class MediaPageDisposable(private val core: Core) : DisposableEffectResult {
    /**
     * Runs on every departure from composition, not only on user navigation.
     */
    override fun dispose() { core.pcMedia.page(false) }
}
