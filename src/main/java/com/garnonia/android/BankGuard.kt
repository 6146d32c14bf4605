package com.garnonia.android

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Closes GarnoNia when a banking app opens, after turning off what banking apps check for:
 * USB and wireless debugging, Developer options when [devOff], and GarnoNia's Accessibility
 * service. With [restoreOn] those are turned back on the next time GarnoNia starts.
 *
 * The app in front is read from usage access, or else from the Accessibility service.
 * Banking apps are those detected by name ([auto]) plus those added, less those skipped.
 */
class BankGuard(private val core: Core) {
    private val store get() = core.store
    private val main = Handler(Looper.getMainLooper())
    private val check = Runnable { look() }

    var on: Boolean
        get() = store.flag("bank.on", false)
        set(v) { store.setFlag("bank.on", v); checkSoon(); core.changed() }

    var devOff: Boolean
        get() = store.flag("bank.devOff", true)
        set(v) { store.setFlag("bank.devOff", v); core.changed() }

    val restoreOn: Boolean get() = store.flag("bank.restore", true)

    fun setRestore(v: Boolean) { store.setFlag("bank.restore", v); core.changed() }

    /** How an opening banking app is seen: "usage", "accessibility", or "" for not at all. */
    val how: String
        get() = when {
            usageAccess() -> "usage"
            InputService.running != null -> "accessibility"
            else -> ""
        }

    /** The banking app GarnoNia last closed for. */
    val last: String get() = store.prefsString("bank.last", "")

    /** Detected as a banking app by its package name or label. */
    fun auto(pkg: String): Boolean =
        BANK.containsMatchIn(pkg) || core.appList.get().any { it.pkg == pkg && BANK.containsMatchIn(it.label) }

    fun isBank(pkg: String): Boolean =
        pkg in store.prefsSet("bank.add") || (auto(pkg) && pkg !in store.prefsSet("bank.skip"))

    /** Choose a banking app; a choice equal to the detection is no choice. */
    fun setBank(pkg: String, on: Boolean) {
        val add = store.prefsSet("bank.add") - pkg
        val skip = store.prefsSet("bank.skip") - pkg
        store.setPrefsSet("bank.add", if (on && !auto(pkg)) add + pkg else add)
        store.setPrefsSet("bank.skip", if (!on && auto(pkg)) skip + pkg else skip)
        core.changed()
    }

    fun banks(): List<AppList.App> = core.appList.get().filter { isBank(it.pkg) }

    /** GarnoNia started: put back what was turned off, then watch. */
    fun start() {
        restore()
        checkSoon()
    }

    /** Look at the app in front within a second, while on. */
    fun checkSoon() {
        if (on && !main.hasCallbacks(check)) main.postDelayed(check, 1000)
    }

    private fun look() {
        val pkg = foreground()
        if (on && pkg != null && isBank(pkg)) close(pkg) else checkSoon()
    }

    private fun usageAccess(): Boolean = runCatching {
        @Suppress("DEPRECATION")
        core.ctx.getSystemService(AppOpsManager::class.java).checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), core.ctx.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    /** The package last brought to the front. */
    private fun foreground(): String? {
        if (!usageAccess()) return InputService.running?.rootInActiveWindow?.packageName?.toString()
        val now = System.currentTimeMillis()
        val events = core.ctx.getSystemService(UsageStatsManager::class.java).queryEvents(now - 60_000, now)
        val e = UsageEvents.Event()
        var pkg: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) pkg = e.packageName
        }
        return pkg
    }

    private fun close(pkg: String) {
        store.setPrefsString("bank.last", core.appList.get().firstOrNull { it.pkg == pkg }?.label ?: pkg)
        val cr = core.ctx.contentResolver
        val off = mutableSetOf<String>()
        // Wireless first, Developer options last; without WRITE_SECURE_SETTINGS each write fails.
        for (k in SETTINGS.reversed()) {
            if (k == DEV && !devOff) continue
            if (Settings.Global.getInt(cr, k, 0) == 1 && runCatching { Settings.Global.putInt(cr, k, 0) }.getOrDefault(false)) off += k
        }
        InputService.running?.let { it.disableSelf(); off += INPUT }
        // Added to what an earlier close turned off, which waits to be restored too.
        store.setPrefsSet("bank.off", store.prefsSet("bank.off") + off)
        exitGarnoNia(core.ctx, core)
    }

    private fun restore() {
        val off = store.prefsSet("bank.off")
        if (off.isEmpty()) return
        store.setPrefsSet("bank.off", emptySet())
        if (!restoreOn) return
        val cr = core.ctx.contentResolver
        for (k in SETTINGS) if (k in off) runCatching { Settings.Global.putInt(cr, k, 1) }
        if (INPUT in off) runCatching {
            val name = ComponentName(core.ctx, InputService::class.java).flattenToString()
            val list = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                list.split(':').filter { it.isNotEmpty() }.plus(name).distinct().joinToString(":"))
        }
    }

    companion object {
        private val BANK = Regex("bank|banco|banca|banque|sparkasse", RegexOption.IGNORE_CASE)
        private const val DEV = "development_settings_enabled"
        private const val INPUT = "input"
        /** In the order they are turned back on. */
        private val SETTINGS = listOf(DEV, "adb_enabled", "adb_wifi_enabled")
    }
}
