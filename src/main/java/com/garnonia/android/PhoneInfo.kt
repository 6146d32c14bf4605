package com.garnonia.android

import android.Manifest
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Display
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/** Sends the identity, screen specs, battery level and wallpaper colors so the
 *  desk can show and tint to the phone, and the wallpaper itself (as a JPEG,
 *  best effort). No permissions are needed for the colors and the level; the
 *  wallpaper JPEG requires storage access and is skipped otherwise. */
class PhoneInfo(core: Core) : Feature(core) {
    private var battery: Int? = null
    private var charging = false
    // Cached wallpaper JPEG data URL; cleared when the wallpaper changes, which also moves
    // wallpaperGen on so that an encode of the previous wallpaper still running caches nothing.
    @Volatile private var wallpaper: String? = null
    @Volatile private var wallpaperGen = 0
    private var lastSent = ""

    init {
        core.ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val raw = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // EXTRA_LEVEL is relative to EXTRA_SCALE, so it is turned into a percent: raw 45
                // with scale 50 gives 90. A missing level or a non-positive scale gives null
                // rather than a made-up number.
                val level = if (raw >= 0 && scale > 0) raw * 100 / scale else null
                val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging, since it is still on external power.
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL
                // The broadcast also fires for voltage and temperature changes; only a change in
                // level or charging state is worth a message.
                if (level == battery && isCharging == charging) return
                battery = level; charging = isCharging
                sendInfo(false)
            }
        }, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A changed wallpaper drops the cache and resends it.
        core.ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { wallpaperGen++; wallpaper = null; sendInfo(true) }
        }, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
        // The resolution changes on rotation and on mode switches of the
        // default display; those changes travel here.
        core.ctx.getSystemService(DisplayManager::class.java)
            .registerDisplayListener(object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(id: Int) {}
                override fun onDisplayRemoved(id: Int) {}
                override fun onDisplayChanged(id: Int) { if (id == Display.DEFAULT_DISPLAY) sendInfo(false) }
            }, Handler(Looper.getMainLooper()))
    }

    /** A fresh link gets the full info at once, and the screen policy when the
     *  screen is not being viewed. */
    override fun onWelcome(host: Host) {
        // Clearing the last body makes sure the new link gets a message even if nothing changed
        // since the previous link.
        lastSent = ""
        if (!core.screen.viewing) core.send(msg("screen.policy", "accept" to false))
        sendInfo(withWallpaper = true)
    }

    /** The default display in its current rotation: the physical mode size,
     *  swapped to fit the rotation, and the density. */
    @Suppress("DEPRECATION")
    fun display(): JSONObject? {
        val display = core.ctx.getSystemService(DisplayManager::class.java)
            .getDisplay(Display.DEFAULT_DISPLAY) ?: return null
        val mode = display.mode
        val rotation = display.rotation
        // The physical mode is portrait-natural; the renderer wants what fits.
        val (w, h) = if (rotation % 2 == 0) mode.physicalWidth to mode.physicalHeight
                     else mode.physicalHeight to mode.physicalWidth
        return JSONObject()
            .put("w", w).put("h", h).put("rot", rotation)
            .put("dpi", core.ctx.resources.displayMetrics.densityDpi)
    }

    private fun colors(): List<String> {
        // getWallpaperColors can come back null or throw; tinting is cosmetic,
        // so never let it take the phone.info message down.
        val wc = runCatching { WallpaperManager.getInstance(core.ctx).getWallpaperColors(WallpaperManager.FLAG_SYSTEM) }.getOrNull() ?: return emptyList()
        // Only the colors that exist are kept, as lowercase #rrggbb with the alpha byte masked
        // off.
        return listOfNotNull(wc.primaryColor, wc.secondaryColor, wc.tertiaryColor)
            .map { "#%06x".format(it.toArgb() and 0xffffff) }
    }

    /** The current wallpaper as a small JPEG data URL. Cached between reads;
     *  null when storage access is missing or there is no drawable to show. */
    private fun wallpaperImage(): String? {
        // The cache is only dropped by the wallpaper-changed broadcast, so repeated info sends
        // cost no re-encode.
        wallpaper?.let { return it }
        val gen = wallpaperGen
        // All-files access on API 30 and later counts as granted. Otherwise the plain read
        // permission decides.
        val access = if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager())
            PackageManager.PERMISSION_GRANTED
        else core.ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (access != PackageManager.PERMISSION_GRANTED) return null
        return runCatching {
            // This return leaves wallpaperImage itself with null, because runCatching's block is
            // inlined.
            val drawable = WallpaperManager.getInstance(core.ctx).drawable ?: return null
            // The common case is a plain bitmap wallpaper: reuse it. Anything
            // else is rendered onto one.
            val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: run {
                // A drawable with no intrinsic size reports -1; coercing to 1 keeps createBitmap
                // from throwing.
                val made = Bitmap.createBitmap(
                    drawable.intrinsicWidth.coerceAtLeast(1),
                    drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(made)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                made
            }
            // 360px of height is plenty and keeps the message small.
            val h = 360
            // The width keeps the aspect ratio at 360 high: a 1080x2400 wallpaper gives 162. It is
            // capped at 1000 so a very wide image still stays small.
            val w = (bitmap.width * h / bitmap.height.coerceAtLeast(1)).coerceIn(1, 1000)
            val small = Bitmap.createScaledBitmap(bitmap, w, h, true)
            val out = ByteArrayOutputStream()
            small.compress(Bitmap.CompressFormat.JPEG, 72, out)
            val url = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            if (gen == wallpaperGen) wallpaper = url
            url
        }.getOrNull()
    }

    fun sendInfo(withWallpaper: Boolean) {
        if (!core.link.connected) return
        core.bg.execute {
            // Turns a lowercase maker such as "google" into "Google".
            val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            val msg = msg("phone.info", "model" to Build.MODEL, "maker" to maker,
                "release" to Build.VERSION.RELEASE, "sdk" to Build.VERSION.SDK_INT,
                "battery" to battery, "charging" to charging, "colors" to jsonArray(colors()),
                "display" to display(), "app" to core.updates.current, "caps" to jsonArray(listOf("mirror.native")))
            // The body is captured before the wallpaper is added, so the duplicate check compares
            // only the small fields and never the large image.
            val body = msg.toString()
            // The wallpaper is not sent over BLE links.
            if (withWallpaper && !core.link.ble) wallpaperImage()?.let { msg.put("wallpaper", it) }
            // Don't flood the link with the same content over and over: only
            // a wallpaper send may force a resend.
            if (!withWallpaper && body == lastSent) return@execute
            // lastSent is only read and written on core.bg, so it should stay off other threads.
            lastSent = body
            core.send(msg)
        }
    }
}
