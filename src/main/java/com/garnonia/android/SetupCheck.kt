/*
 * Builds the list of permissions and settings shown on the setup screen, each with a granted flag
 * read live from the system or from Core, and opens the matching system screen for one of them.
 * items is rebuilt on every call. missingKey reduces that list to a comma-joined string of ids for
 * required items that are not done. shouldShow compares that key with the "setup.skipped"
 * preference, and skip stores it there. open dispatches on the same ids that items produces.
 */
package com.garnonia.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The permissions and system settings GarnoNia asks the person to
 *  switch on, each with whether it is already granted. */
object SetupCheck {

    /**
     * One row of the setup list. id is the key used by missingKey and open, required decides
     * whether the row counts toward missingKey, and done is a snapshot taken when the list was
     * built that does not update afterwards.
     */
    class Item(
        val id: String,
        val title: String,
        val hint: String,
        val icon: ImageVector,
        val colors: List<Color>,
        val required: Boolean,
        val done: Boolean,
    )

    /** Every setup item that applies on this SDK level and device,
    *  granted or not. */
    fun items(ctx: Context, core: Core): List<Item> {
        /**
         * Local helper that turns two ARGB longs into the two-colour list an Item carries.
         */
        fun colors(a: Long, b: Long) = listOf(Color(a), Color(b))
        return buildList {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so below
            // that the row is left out and can never count as missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val ok = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                add(Item("notify", tr("Notifications"),
                    tr("Incoming files, clipboard and notifications from your computer"),
                    Ico.bell, colors(0xffff6961, 0xffff3b30), true, ok))
            }
            // Added only when core.notifs reports support; its done state comes from
            // core.notifs.hasAccess rather than from a permission check.
            if (core.notifs.supported) add(Item("listener", tr("Notification access"),
                tr("Show this device’s notifications on your computer"),
                Ico.bell, colors(0xffffb340, 0xffff9500), true, core.notifs.hasAccess))
            // Done when the power manager already exempts this package from battery optimization.
            add(Item("battery", tr("Run in the background"),
                tr("Lets your computer connect to this device at any time"),
                Ico.general, colors(0xffaeaeb2, 0xff636366), true,
                (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .isIgnoringBatteryOptimizations(ctx.packageName)))
            add(Item("overlay", tr("Show the pointer"),
                tr("Shows your computer’s pointer over other apps"),
                Ico.cursor, colors(0xffffb340, 0xffff9500), true,
                core.pointer.allowed))
            // Not required, so it never appears in missingKey and never makes shouldShow true on
            // its own.
            add(Item("adb", tr("Wireless debugging"),
                tr("Show this screen on your computer and control it with a mouse and keyboard. Pairing is required only once."),
                Ico.display, colors(0xff5ac8fa, 0xff0a84ff), false,
                core.adb.wifiDebugging))
            // Environment.isExternalStorageManager exists only from API 30 (R), hence the guard;
            // this row is optional like the one above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(Item("wallpaper",
                tr("Wallpaper on your computer"),
                tr("Optional. Android requires All files access to share the wallpaper."),
                Ico.files, colors(0xff64d2ff, 0xff0a84ff), false,
                Environment.isExternalStorageManager()))
        }
    }

    /**
     * The ids keep the order of items, so the same missing set always gives the same string.
     * Example: notify and battery missing, overlay done, adb off gives "notify,battery", because
     * adb is not required. The result is an empty string when nothing required is missing.
     */
    fun missingKey(items: List<Item>): String =
        items.filter { it.required && !it.done }.joinToString(",") { it.id }

    /** There is something worth asking about and the person has not
     *  passed on those exact ones before. If another turns up later
     *  they are asked again. */
    fun shouldShow(ctx: Context, core: Core): Boolean {
        val missing = missingKey(items(ctx, core))
        // Any difference counts, including a smaller set. If "notify,overlay" was skipped and
        // overlay is later granted, the key becomes "notify", no longer matches, and the screen
        // shows again.
        return missing.isNotEmpty() && missing != core.store.prefsString("setup.skipped", "")
    }

    fun skip(ctx: Context, core: Core) {
        // Stores the current key, so shouldShow returns false until the set of missing required
        // items changes.
        core.store.setPrefsString("setup.skipped", missingKey(items(ctx, core)))
        // Lets observers of Core re-read their state after the skip.
        core.changed()
    }

    /** Open the system screen where this one is granted, or ask for the
     *  notification permission through [askNotify]. */
    fun open(ctx: Context, core: Core, id: String, askNotify: () -> Unit) {
        // The package: URI points the battery, overlay and all-files screens at this app.
        val app = Uri.parse("package:${ctx.packageName}")
        // An unknown id matches no branch and does nothing. "adb" starts no activity and calls
        // core.adb.turnOn() instead.
        when (id) {
            "notify" -> askNotify()
            "listener" ->
                ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            "battery" ->
                ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app))
            "overlay" ->
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app))
            "adb" -> core.adb.turnOn()
            "wallpaper" ->
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, app))
        }
    }
}
