package com.garnonia.android

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

/** Keeps the phone awake while a transfer moves: each [touch] holds a wake lock for another
 *  [HOLD_MS], and [release] lets it go at once. */
class Awake(ctx: Context) {
    private val lock = ctx.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GarnoNia:transfer").apply { setReferenceCounted(false) }
    @Volatile private var last = 0L

    /** Something moved within the last [HOLD_MS]. */
    val busy: Boolean get() = last != 0L && SystemClock.elapsedRealtime() - last < HOLD_MS

    private var taken = 0L

    /** Taking the lock is a call to the system, so a busy transfer takes it again at most once a second. */
    @Synchronized fun touch() {
        last = SystemClock.elapsedRealtime()
        if (!lock.isHeld || last - taken > 1_000) { taken = last; lock.acquire(HOLD_MS) }
    }

    @Synchronized fun release() { last = 0L; if (lock.isHeld) lock.release() }

    companion object { const val HOLD_MS = 30_000L }
}
