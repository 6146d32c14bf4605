package com.garnonia.android

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

/**
 * Keeps the Wi-Fi radio out of its power-save state while a screen session
 * runs, using a low-latency and a high-performance Wi-Fi lock.
 */
class WifiFast(ctx: Context) {
    private val wm = ctx.applicationContext
        .getSystemService(WifiManager::class.java)
    /**
     * A lock the device refuses to create is left out, so the list may hold zero, one or two
     * locks.
     */
    private val locks: List<WifiManager.WifiLock> = listOfNotNull(
        runCatching {
            wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "GarnoNia:screen")
        }.getOrNull(),
        runCatching {
            wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GarnoNia:screen-bg")
        }.getOrNull(),
    ).onEach { it.setReferenceCounted(false) }
    private var held = false

    /** Acquire or release the locks. */
    @Synchronized
    fun hold(on: Boolean) {
        // Repeating the current state does nothing, so acquire and release stay paired.
        if (on == held) return
        held = on
        for (lk in locks) runCatching { if (on) lk.acquire() else lk.release() }
        Log.i("GarnoNia", "wifi low latency ${if (on) "on" else "off"}")
    }
}
