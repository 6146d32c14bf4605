package com.garnonia.android

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * The foreground "link" service: keeps GarnoNia running in the background and posts the
 * persistent link notification.
 */
class TwinService : Service() {
    companion object {
        /** Service-alive flag: [refresh] early-outs while false, so no Core init happens
         *  when there is no service to update. */
        @Volatile
        private var running = false

        /** Key of the last published notification (link name + state + Wi-Fi-debugging
         *  availability + file-share stream + near host + quick-action row + language): [refresh] posts only
         *  when this moves, so a steady session costs no extra notify churn. */
        private var lastKey = ""

        /** Re-post the link notification from current state; a cheap early-out when nothing
         *  relevant changed. */
        fun refresh(ctx: Context) {
            // running is reset in onDestroy, so refresh calls after the service stops do nothing.
            if (!running) return // no live service → nothing to update; skip the Core init below
            val core = Core.get(ctx)
            // The key is compared as a string, so any change in these fields, including to or from
            // null, triggers a repost.
            val key = listOf(
                core.host?.name,
                core.link.state,
                core.adb.wifiDebugging,
                core.files.activeLine(),
                core.hosts().firstOrNull { core.isNear(it.id) }?.id,
                QuickActions.key(core),
                I18n.lang,
            ).toString()
            if (key == lastKey) return
            lastKey = key
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Id 1 matches the startForeground id, so this replaces the foreground notification
            // rather than adding a second one.
            nm.notify(1, Notify.link(ctx, core))
        }

        fun start(ctx: Context) {
            Core.wake(ctx)
            // startForegroundService can throw, for example when background starts are not
            // allowed; the failure is only logged.
            runCatching { ctx.startForegroundService(Intent(ctx, TwinService::class.java)) }
                .onFailure { Log.w("GarnoNia", "start service: ${it.message}") }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the Core lookup so refresh calls made during startup are not skipped.
        running = true
        val core = Core.get(this)
        try {
            // Typed foreground service (connectedDevice), showing the link notification.
            startForeground(1, Notify.link(this, core),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } catch (e: Exception) {
            Log.w("GarnoNia", "foreground service: ${e.message}")
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills the process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
    override fun onBind(intent: Intent?): IBinder? = null

    /** Fires when the user swipes GarnoNia out of Overview. With "keep running" OFF, exit
     *  GarnoNia completely. With it ON, do nothing: the service keeps running in the background. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val core = Core.get(this)
        // background is read at swipe time, so toggling the setting takes effect without
        // restarting the service.
        if (!core.background) exitGarnoNia(this, core)
    }

    override fun onDestroy() { running = false; super.onDestroy() }
}
