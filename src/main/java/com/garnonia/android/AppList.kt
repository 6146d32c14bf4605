package com.garnonia.android

import android.content.Intent
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap

/** The phone's launchable apps, read once off the main thread. */
class AppList(private val core: Core) {

    data class App(val pkg: String, val label: String)

    @Volatile private var apps: List<App>? = null
    @Volatile private var reading = false

    /** The apps by label; empty until the first read ends, which is announced by core.changed(). */
    fun get(): List<App> {
        apps?.let { return it }
        if (!reading) {
            reading = true
            core.bg.execute { apps = read(); core.changed() }
        }
        return emptyList()
    }

    private fun read(): List<App> {
        val pm = core.ctx.packageManager
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != core.ctx.packageName }
            .map { App(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .distinctBy { it.pkg }
            .sortedBy { it.label.lowercase() }
    }
}

/** An app's launcher icon, or null; reads the package manager, so not on the main thread. */
fun loadIcon(core: Core, pkg: String): Bitmap? =
    runCatching { core.ctx.packageManager.getApplicationIcon(pkg).toBitmap(96, 96) }.getOrNull()
