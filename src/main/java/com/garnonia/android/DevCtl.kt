package com.garnonia.android

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import org.json.JSONObject

/**
 * Lets the computer act as a remote control for the phone.
 *
 * The phone reports its state and what it can do, and obeys a small set
 * of commands. Tiles it can't toggle directly open the OS panel instead.
 */
class DevCtl(core: Core) : Feature(core) {
 private val main = Handler(Looper.getMainLooper())
 private var watching = false

 var onComputer: (() -> Unit)? = null
 @Volatile var computer: JSONObject? = null
  private set
 private var ringtone: Ringtone? = null

 override fun onWelcome(host: Host) {
  // Fresh session: drop the cached desk state, announce ourselves, then
  // re-ask for a few seconds until the desk answers.
  computer = null
  // Clearing last forces the next emit to send the full state, even if it matches what the
  // previous session saw.
  last = ""
  watch(true)
  emit()
  tries = 0
  // Drops any retry chain left from an earlier session before starting a new one.
  main.removeCallbacks(askAgain)
  main.postDelayed(askAgain, 1500L)
 }

 override fun onClosed() {
  // Link down: stop watching and ringing, drop the desk's cached state.
  main.removeCallbacks(askAgain)
  watch(false)
  ring(false)
  computer = null
  main.post { onComputer?.invoke() }
 }

 override fun onMessage(t: String, m: JSONObject): Boolean {
  when (t) {
   "dev.state" -> {
    computer = m
    core.changed()
    main.post { onComputer?.invoke() }
   }
   "dev.do" -> main.post { act(m) }
   "cam.capture" -> main.post {
    if (m.optBoolean("on")) {
     try {
      ctx.startActivity(
       Intent(ctx, CaptureActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
     } catch (_: Throwable) {}
    } else CaptureActivity.running?.end(false)
   }
   else -> return false
  }
  return true
 }

 /** Sends a command to the computer. */
 fun ask(cmd: String, vararg fields: Pair<String, Any?>) {
  core.send(msg(DevCtl.DO, "do" to cmd, *fields))
  // Mirror ring locally so the button reads right before the next
  // state arrives.
  if (cmd != "ring" && cmd != "ringStop") return
  val state = computer ?: return
  // Works on a copy so any reader still holding the old computer object never sees it change.
  computer = JSONObject(state.toString()).put("ringing", cmd == "ring")
  core.changed(); main.post { onComputer?.invoke() }
 }

 private fun act(m: JSONObject) {
  val d = m.optString("do")
  try { when (d) {
   "ring" -> ring(true)                      // stays until the button
   "ringStop" -> ring(false)
   "lock" -> lock()
   "volume" -> volume(m.optDouble("level", -1.0))
   "qs" -> qs(m.optString("id"), m.optBoolean("on"))
   "ringer" -> ringer(m.optString("mode"))
  } } catch (_: Throwable) {}
  // Runs after every command, even one that threw, so the desk sees the outcome. The delay lets
  // the OS settle first.
  later(250)                                   // show where it landed
 }

 private val ctx: Context get() = core.ctx
 private val audio: AudioManager
  get() = ctx.getSystemService(AudioManager::class.java)
 val ringing: Boolean get() = ringtone != null

 /** Stops ringing on the main thread. */
 fun stopRing() { main.post { ring(false) } }

 // --- ring: plain task, plain volume, plain stop ------------------------

 private var alarmBefore = -1
 private val stopRingTask = Runnable { ring(false) }

 /**
  * Each call first undoes any earlier ring: it cancels the auto-stop, stops the tone, and restores
  * the saved alarm volume. Because of this, ring(true) while already ringing restarts the tone and
  * the two-minute timer, and the alarm volume it saves is the user's own level, not the forced
  * max.
  */
 private fun ring(on: Boolean) {
  main.removeCallbacks(stopRingTask)
  val was = ringing
  ringtone?.stop(); ringtone = null
  if (was && !on) { Notify.cancelRinging(ctx); core.changed() }
  // alarmBefore is -1 when nothing is saved, so the restore only runs once per forced-max period.
  if (alarmBefore >= 0) {
   try { audio.setStreamVolume(AudioManager.STREAM_ALARM, alarmBefore, 0) }
   catch (_: Throwable) {}
   alarmBefore = -1
  }
  if (!on) {
   later(0)
   return
  }
  // Uses the user's alarm sound, falling back to the default ringtone. If neither resolves,
  // nothing plays and ringing stays false.
  val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
   ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
   ?: return
  RingtoneManager.getRingtone(ctx, uri)?.apply {
   audioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ALARM)
    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
   isLooping = true
  }.also { r ->
   if (r != null) {
    // Alarm stream to max for the length of the tone; the previous
    // volume is restored on the next ring() call.
    alarmBefore = audio.getStreamVolume(AudioManager.STREAM_ALARM)
    try { audio.setStreamVolume(AudioManager.STREAM_ALARM,
     audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) }
    catch (_: Throwable) {}
    r.play(); ringtone = r
    Notify.ringing(ctx, core.host?.name ?: "")
    core.changed()
    // Auto-stop after RING_MS (2 min) in case no stop ever arrives. ring(false) also cancels this
    // task.
    main.postDelayed(stopRingTask, RING_MS)
    later(0)                                   // show ringing=true
   }
  }
 }

 // --- lock: through the granted input service ---------------------------

 private fun lock() {
  val s = InputService.running ?: return
  s.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
 }

 // --- QS: settings-changeable tiles only; the rest OPEN the OS panel ----

 private fun qs(id: String, on: Boolean) {
  when (id) {
   "torch" -> torch(on)
   "dnd" -> dnd(on)
   "rotate" -> if (Settings.System.canWrite(ctx)) {
    Settings.System.putInt(ctx.contentResolver,
     Settings.System.ACCELEROMETER_ROTATION, if (on) 1 else 0)
   } else panel(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
    .setData(Uri.parse("package:${ctx.packageName}")))
   "bluetooth" -> {
    val adapter = bt()
    // Direct enable/disable is only tried below API 33. On 33 and above, or on failure, the
    // Bluetooth settings open instead. This matches panel.bluetooth in emit.
    val done = Build.VERSION.SDK_INT < 33 && adapter != null &&
     try { if (on) adapter.enable() else adapter.disable() } catch (_: Throwable) { false }
    if (!done) panel(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
   }
   "wifi" -> panel(Intent(Settings.Panel.ACTION_WIFI))
   "data" -> panel(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
   "hotspot" -> panel(
    Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings"),
    Intent(Settings.ACTION_WIRELESS_SETTINGS))
   "saver" -> panel(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
  }
 }

 /** Starts the first of the intents that opens. */
 private fun panel(vararg intents: Intent) {
  for (i in intents) {
   // Stops at the first intent that starts. If all of them throw, nothing happens.
   try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
   catch (_: Throwable) {}
  }
 }

 /** Toggles the torch of the first camera with a flash unit. */
 private fun torch(on: Boolean) {
  val cm = ctx.getSystemService(CameraManager::class.java) ?: return
  val id = cm.cameraIdList.firstOrNull {
   cm.getCameraCharacteristics(it)
    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
  } ?: return
  cm.setTorchMode(id, on)
 }

 /** DND: set directly with policy access; otherwise through our
  *  listener; otherwise the OS panel. */
 private fun dnd(on: Boolean) {
  val filter = if (on) NotificationManager.INTERRUPTION_FILTER_PRIORITY
               else NotificationManager.INTERRUPTION_FILTER_ALL
  val nm = ctx.getSystemService(NotificationManager::class.java)
  // With policy access the filter is set directly. ON uses priority-only, not total silence.
  if (nm.isNotificationPolicyAccessGranted) { nm.setInterruptionFilter(filter); return }
  val done = NotifListener.running?.let {
   try { it.requestInterruptionFilter(filter); true } catch (_: Throwable) { false }
  } ?: false
  if (!done) panel(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
 }

 /** Ringer mode. Silent needs DND policy access; without it, mute
  *  through our listener, otherwise open the policy access settings. */
 private fun ringer(mode: String) {
  val want = when (mode) {
   "silent" -> AudioManager.RINGER_MODE_SILENT
   "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
   "ring" -> AudioManager.RINGER_MODE_NORMAL
   else -> return
  }
  val nm = ctx.getSystemService(NotificationManager::class.java)
  val dndish = want == AudioManager.RINGER_MODE_SILENT
  // Only silent needs policy access. Without it, the listener asks for INTERRUPTION_FILTER_NONE
  // instead of changing the ringer mode, and the method returns without touching ringerMode.
  if (dndish && !nm.isNotificationPolicyAccessGranted) {
   val l = NotifListener.running
   if (l != null) {
    try { l.requestInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE) } catch (_: Throwable) {}
   } else panel(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
   return
  }
  try { audio.ringerMode = want } catch (_: Throwable) {}
 }

 /** Drive the OS media-stream volume to a level the desk chose. */
 private fun volume(level: Double) {
  // A negative level is the "no level sent" default from act and is ignored. Other values are
  // clamped to 0..1 and scaled; for example, 0.5 with a max of 15 rounds to 8.
  if (level < 0) return
  val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
  audio.setStreamVolume(
   AudioManager.STREAM_MUSIC, (level.coerceIn(0.0, 1.0) * max).roundToInt(), 0)
 }

 // --- state snapshot -----------------------------------------------------

 private fun wifi(): WifiManager? =
  ctx.applicationContext.getSystemService(WifiManager::class.java)

 @Suppress("DEPRECATION")
 private fun bt(): BluetoothAdapter? =
  ctx.getSystemService(BluetoothManager::class.java)?.adapter

 private fun granted(p: String) =
  ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

 private var last = ""
 private var asking = false      // current emit is the desk's resync answer
 private var tries = 0
 private val askAgain = object : Runnable {
  override fun run() {
   // Keep asking (1.5/3/4.5/6/7.5/9s) until the desk answers and caches.
   if (!core.link.connected || computer != null || tries >= 6) return
   // Clearing last makes the emit below send even if the state is unchanged, so each retry really
   // reaches the desk.
   tries++; last = ""; asking = true
   // asking is only true during this one emit, so only retry sends carry "ask"; the finally keeps
   // a throw from leaving it set.
   try { emit() } finally { asking = false }
   // The delay grows with each try: after the first retry the wait is 3s, then 4.5s, up to 9s
   // after the fifth.
   main.postDelayed(this, 1500L * (tries + 1))
  }
 }

 private val sendSoon = Runnable { emit() }

 /** Sends the current state if it differs from the last one sent. */
 private fun emit() {
  if (!core.link.connected) return
  val qs = JSONObject()
  val detail = JSONObject()
  val panel = JSONObject()
  try {
   wifi()?.let { qs.put("wifi", it.isWifiEnabled) }
  } catch (_: Throwable) {}
  try {
   val adapter = bt()
   // From API 31 on, reading the adapter state needs BLUETOOTH_CONNECT, so the tile is left out
   // when it isn't granted.
   if (adapter != null && (Build.VERSION.SDK_INT < 31 ||
     granted(Manifest.permission.BLUETOOTH_CONNECT)))
    qs.put("bluetooth", adapter.isEnabled)
  } catch (_: Throwable) {}
  try {
   val tm = ctx.getSystemService(android.telephony.TelephonyManager::class.java)
   if (tm != null && tm.phoneType !=
     android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
    // Data is only reported on devices with a radio. The value is read from the global settings
    // key; a missing key counts as off.
    qs.put("data", Settings.Global.getInt(
      ctx.contentResolver, "mobile_data", 0) == 1)
    tm.networkOperatorName.takeIf { it.isNotBlank() }
     ?.let { detail.put("data", it.take(30)) }
   }
  } catch (_: Throwable) {}
  try {
   val wm = wifi()
   (wm?.javaClass?.getMethod("isWifiApEnabled"))?.let {
    // Hidden API, read reflectively; skipped where unavailable.
    qs.put("hotspot", it.invoke(wm) == true) }
  } catch (_: Throwable) {}
  if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
   qs.put("torch", torchOn)
  // Settings-readable, no permissions needed:
  try { qs.put("dnd", ctx.getSystemService(NotificationManager::class.java)
   .currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL) } catch (_: Throwable) {}
  try { qs.put("rotate", Settings.System.getInt(
   ctx.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) } catch (_: Throwable) {}
  try { qs.put("saver", ctx.getSystemService(PowerManager::class.java).isPowerSaveMode) }
  catch (_: Throwable) {}
  // Tiles whose click opens an OS panel instead of toggling directly.
  panel.put("wifi", true).put("data", true).put("hotspot", true)
  if (Build.VERSION.SDK_INT >= 33) panel.put("bluetooth", true)
  panel.put("saver", true)
  // When settings can be written, rotate toggles directly, so no panel flag is set.
  if (!Settings.System.canWrite(ctx)) panel.put("rotate", true)   // else direct write
  qs.put("detail", detail).put("panel", panel)
  try {
   val am = audio
   qs.put("volume", am.getStreamVolume(AudioManager.STREAM_MUSIC)
    .toDouble() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1))
   qs.put("ringer", when (am.ringerMode) {
    AudioManager.RINGER_MODE_SILENT -> "silent"
    AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
    else -> "ring" })
  } catch (_: Throwable) {}
  val can = JSONObject().put("ring", true).put("qs", true)
   .put("ringer", true).put("volume", true)
  if (InputService.running != null) can.put("lock", true)
  val out = msg(DevCtl.STATE, "can" to can,
   "ringing" to ringing, "qs" to qs, "info" to info())
   .put("app", JSONObject().put("v", core.updates.current))
  // Top apps, only with usage access.
  top()?.let { out.put("top", jsonArray(it)) }
  val s = out.toString()
  // The "ask" flag is added after s is built, so it never takes part in the comparison. A retry
  // with an unchanged state still sends, because askAgain cleared last.
  if (s != last) { last = s
   if (asking) out.put("ask", true)
   core.send(out)
  }
 }

 /** Storage, Wi-Fi network name and cell carrier/type/signal.
  *  All reads only, no permissions beyond what's already granted. */
 private fun info(): JSONObject {
  val o = JSONObject()
  try {
   val stat = StatFs(Environment.getDataDirectory().path)
   val total = stat.totalBytes / 1e9
   // Sizes are in decimal GB, rounded. For example, 127.9e9 total bytes reports 128.
   o.put("storageTotal", total.roundToLong())
    .put("storageUsed", (total - stat.availableBytes / 1e9).roundToLong())
  } catch (_: Throwable) {}
  try {
   val cm = ctx.getSystemService(ConnectivityManager::class.java)
   val caps = cm.getNetworkCapabilities(cm.activeNetwork)
   if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
    val ssid = wifi()?.connectionInfo?.ssid?.trim('"')
     ?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }
    // Without a readable SSID, just "Wi-Fi".
    o.put("wifi", ssid ?: "Wi-Fi")
   }
  } catch (_: Throwable) {}
  try {
   val tm = ctx.getSystemService(android.telephony.TelephonyManager::class.java)
   if (tm != null && tm.phoneType != android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
    // The network type needs READ_PHONE_STATE.
    val phoneOk = granted(Manifest.permission.READ_PHONE_STATE)
    // Without READ_PHONE_STATE the type is treated as unknown, so only the carrier name shows.
    val type = when (if (phoneOk) tm.dataNetworkType else TelephonyManager.NETWORK_TYPE_UNKNOWN) {
     TelephonyManager.NETWORK_TYPE_NR -> "5G"
     TelephonyManager.NETWORK_TYPE_LTE -> "4G"
     TelephonyManager.NETWORK_TYPE_HSPAP,
     TelephonyManager.NETWORK_TYPE_HSPA,
     TelephonyManager.NETWORK_TYPE_HSDPA,
     TelephonyManager.NETWORK_TYPE_HSUPA,
     TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
     TelephonyManager.NETWORK_TYPE_EDGE,
     TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
     else -> ""
    }
    // Blank parts are dropped, so "cell" can be just the carrier, just the type, or empty.
    val parts = listOf(tm.networkOperatorName ?: "", type).filter { it.isNotBlank() }
    o.put("cell", parts.joinToString(" · "))
    tm.signalStrength?.level?.let { lvl ->         // 0..4
     o.put("signal", listOf("None", "Weak", "Fair", "Good", "Excellent")[lvl.coerceIn(0, 4)]) }
   }
  } catch (_: Throwable) {}
  return o
 }

 /** Most-used apps over the last 7 days, by time in foreground. Gated by
  *  the system "usage access" grant; hidden if denied. */
 private fun top(): List<String>? {
  // Ask AppOps instead of letting the query fail.
  val appOps = ctx.getSystemService(AppOpsManager::class.java)
  val mode = try {
   @Suppress("DEPRECATION")
   appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
    android.os.Process.myUid(), ctx.packageName)
  } catch (_: Throwable) { AppOpsManager.MODE_IGNORED }
  // Any result other than MODE_ALLOWED hides the list. A failing check counts as IGNORED.
  if (mode != AppOpsManager.MODE_ALLOWED) return null
  val usm = ctx.getSystemService(UsageStatsManager::class.java) ?: return null
  val now = System.currentTimeMillis()
  val stats = usm.queryUsageStats(
   UsageStatsManager.INTERVAL_DAILY,
   now - 7L * 24 * 3600 * 1000, now) ?: return null
  val pm = ctx.packageManager
  // Daily buckets are summed per package. Only launchable apps other than this one, with more than
  // a minute in total, are kept, and at most the top 8 are returned.
  return stats.groupBy { it.packageName }
   .mapValues { (_, v) -> v.sumOf { it.totalTimeInForeground } }
   .filterValues { it > 60_000 }          // >1 min: skip noise
   .filterKeys { it != ctx.packageName && pm.getLaunchIntentForPackage(it) != null }
   .entries.sortedByDescending { it.value }.take(8).map { it.key }
 }

 /** Debounced state push. */
 private fun later(ms: Long) {
  main.removeCallbacks(sendSoon)
  // Each call replaces the pending push, so a burst of changes results in one emit. The extra 150
  // ms means even later(0) waits a little.
  main.postDelayed(sendSoon, ms + 150)
 }

 private var torchOn = false
 private val torchCb = object : CameraManager.TorchCallback() {
  override fun onTorchModeChanged(id: String, enabled: Boolean) {
   // The torch state only arrives through this callback; emit reports the cached torchOn.
   torchOn = enabled; later(100) }
 }
 private val poll = object : Runnable {
  // A once-a-minute refresh catches changes that no receiver or observer reports.
  override fun run() { later(0); main.postDelayed(this, 60_000) }
 }
 private val receiver = object : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) { later(300) }
 }
 private val observer = object : ContentObserver(main) {
  override fun onChange(s: Boolean) { later(300) }
 }

 /** Registers or drops the state change listeners on the main thread. */
 private fun watch(on: Boolean) = main.post {
  // Registration and unregistration run on the main thread and are skipped when the state already
  // matches, so no listener is registered twice or removed when absent.
  if (on == watching) return@post
  watching = on
  val cm = ctx.getSystemService(CameraManager::class.java)
  if (on) {
   val f = IntentFilter().apply {
    addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
    addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
    addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
    addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
    addAction("android.media.VOLUME_CHANGED_ACTION")
    addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
   }
   // Exported so that system broadcasts such as the hidden AP and volume actions are delivered.
   ContextCompat.registerReceiver(ctx, receiver, f,
    ContextCompat.RECEIVER_EXPORTED)
   ctx.contentResolver.registerContentObserver(   // auto-rotate via settings
    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, observer)
   ctx.contentResolver.registerContentObserver(   // mobile data via settings
    Settings.Global.getUriFor("mobile_data"), true, observer)
   try { cm?.registerTorchCallback(torchCb, main) } catch (_: Throwable) {}
   main.postDelayed(poll, 60_000)
  } else {
   try { ctx.unregisterReceiver(receiver) } catch (_: Throwable) {}
   try { ctx.contentResolver.unregisterContentObserver(observer) } catch (_: Throwable) {}
   try { cm?.unregisterTorchCallback(torchCb) } catch (_: Throwable) {}
   main.removeCallbacks(poll)
   main.removeCallbacks(sendSoon)
  }
 }

 companion object {
  const val STATE = "dev.state"
  const val DO = "dev.do"
  private const val RING_MS = 120_000L
 }
}
