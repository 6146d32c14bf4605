package com.garnonia.android

import android.content.Context
import android.content.Intent

/** Modules switched off on this handset, kept in the store. */
object Modules {
    private const val KEY = "modules.off"

    /** Pages that can never be switched off. */
    val FIXED = setOf("overview", "connection", "general", "about")

    fun off(store: Store): Set<String> = store.prefsSet(KEY)

    fun set(store: Store, id: String, on: Boolean) {
        val cur = off(store)
        // Turning a module on removes it from the off set; turning it off adds it.
        store.setPrefsSet(KEY, if (on) cur - id else cur + id)
    }

    /** Relaunches the app in a fresh task and exits the current process. */
    fun restart(ctx: android.content.Context) {
        val i = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        ctx.startActivity(Intent.makeRestartActivityTask(i.component))
        // Exits right after starting the new task so the old process's state is not reused.
        Runtime.getRuntime().exit(0)
    }
}
