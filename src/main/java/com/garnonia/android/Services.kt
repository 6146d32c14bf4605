package com.garnonia.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Stops the whole app: sets the "exited" flag, disconnects, stops TwinService, cancels
 *  every notification, then kills the process shortly after. */
fun exitGarnoNia(ctx: Context, core: Core) {
    // The flag is set before anything is torn down, so it is already stored while the disconnect
    // and service stop run.
    core.store.setFlag("exited", true)
    core.disconnect()
    ctx.stopService(Intent(ctx, TwinService::class.java))
    ctx.getSystemService(NotificationManager::class.java).cancelAll()
    // The kill waits 600 ms on the main looper, leaving the service stop and notification cancel
    // time to complete first.
    Handler(Looper.getMainLooper())
        .postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 600)
}
