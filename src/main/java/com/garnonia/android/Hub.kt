package com.garnonia.android

import android.Manifest
import android.Manifest.permission.ANSWER_PHONE_CALLS
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The Hub: the feature runner for a connected peer. Owns the policy (calls/messages/media/files on/off, pushed
 * by the computer's settings), the hub.state this phone reports back (permission, missing permissions,
 * companion-permitted, available SIMs, Bluetooth), and the on-demand *ask it now* prompt. Per-feature gathering lives
 * in Calls, Messages, Media and FsBrowse; the permission prompt lives in PermActivity. Features run only while
 * connected to a peer.
 */
class Hub(core: Core) : Feature(core) {

    @Volatile var peer:  Boolean = false;    private set   // the connected computer speaks hub.*
    @Volatile var callsOn: Boolean = false;   private set
    @Volatile var messagesOn: Boolean = false;private set
    @Volatile var mediaOn: Boolean = false;   private set
    @Volatile var filesOn: Boolean = false;   private set

    /* Call audio over Bluetooth, set by the computer's policy. */
    @Volatile var btAudio: Boolean = false;    private set

    private var calls: Calls? = null
    private var messages: Messages? = null
    private var media: Media? = null

    private var fs: FsBrowse? = null    // file browsing, created on first use
    /* The computer's Bluetooth address, learned from hub.bt. Empty until then. */
    @Volatile private var btAddress: String = ""
    @Volatile private var bonding = false     // a pairing request is in flight
    @Volatile private var forget = false      // the bond couldn't be removed here; it has to be done in settings
    /* Bond-state receiver, registered while calls and Bluetooth audio are on. */
    private var bondWatch: BroadcastReceiver? = null
    private var io: java.util.concurrent.ExecutorService? = null
    private var lastState: String = ""               // to send hub.state only on change

    /** This app's requested permissions from the packaged manifest, read once. */
    private val declared: Set<String> by lazy {
        runCatching {
            core.ctx.packageManager.getPackageInfo(core.ctx.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.toSet()
        }.getOrNull() ?: emptySet()
    }

    /* Whether a feature is switched on. */
    fun on(what: String): Boolean = when (what) {
        "calls"    -> callsOn
        "messages" -> messagesOn
        "media"    -> mediaOn
        "files"    -> filesOn
        else       -> false
    }

    /* The one thread every hub feature runs on, created on first use: named, daemon, background priority.
       A failing task is logged. */
    fun run(block: () -> Unit) {
        // The executor is created and cleared under the same lock that apply() uses to shut it
        // down. So a run() racing apply() gets either the old executor or a fresh one, never a
        // half-cleared field.
        val exec = synchronized(this) {
            io ?: Executors.newSingleThreadExecutor { r ->
                Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); r.run() }, "td-hub")   // below the link's own traffic
                    .also { it.isDaemon = true }
            }.also { io = it }
        }
        // execute() can throw on a shut-down executor. A failing block is only logged, so one bad
        // task never kills the single hub thread for the tasks behind it.
        try { exec.execute { try { block() } catch (t: Throwable) { Log.e("GarnoNia", "hub", t) } } }
        catch (_: Throwable) {}  // a task can be queued late, after the link closed and the executor shut down
    }

    override fun onWelcome(host: Host) { reset() }
    override fun onClosed() = reset()

    override fun onMessage(t: String, m: JSONObject): Boolean {
        when (t) {
            "hub.policy" -> {
                // The computer's settings, the one source of truth.
                peer = true
                callsOn = m.optBoolean("calls"); messagesOn = m.optBoolean("messages"); mediaOn = m.optBoolean("media"); filesOn = m.optBoolean("files")
                btAudio = m.optBoolean("bt")
                // lastState is cleared before sendState() so a fresh policy always triggers a
                // hub.state reply, even when nothing this phone reports has changed.
                apply(); lastState = ""; sendState()
                core.changed()
                return true
            }
            "hub.ask"  -> { ask(str(m, "what", 20)); return true }          // the computer asks for a permission
            else -> {
                when (t) {
                    "call.do"  -> { calls?.act(m) ?: core.send(msg("call.done", "a" to str(m, "a", 20), "ok" to false, "error" to "off")); return true }
                    "contacts" -> { calls?.let { c -> val q = str(m, "q", 80); run { core.send(msg("contacts", "q" to q, "items" to c.contacts(q))) } }; return true }
                    "call.log" -> { calls?.let { c -> run { core.send(msg("call.log", "items" to c.log(m.optInt("n", 100)))) } }; return true }
                    "sms.threads" -> { messages?.let { ms -> run { core.send(msg("sms.threads", "items" to ms.threads(m.optInt("n", 60)))) } }; return true }
                    "sms.thread"  -> { messages?.let { ms -> run { core.send(ms.thread(m)) } }; return true }
                    "sms.part"    -> { messages?.let {   ms -> val pid = str(m, "id", 40)
                                             run { core.send(msg("sms.part", "id" to pid, "data" to ms.part(pid))) } }; return true }
                    "sms.send"    -> { messages?.send(m) ?: core.send(msg("sms.sent", "ref" to str(m, "ref", 60), "ok" to false, "error" to "off")); return true }
                    "media.list"  -> { if (mediaOn && !core.link.ble) media().let { mm -> run { core.send(mm.list(m)) } }; return true }
                    "media.view"  -> { if (mediaOn && !core.link.ble) media().let { mm -> val mid = str(m, "id", 40); run { core.send(msg("media.view", "id" to mid, "data" to mm.view(mid))) } }; return true }
                    "media.albums" -> { if (mediaOn && !core.link.ble) media().let { mm -> run { core.send(mm.albums()) } }; return true }
                    "media.thumb"  -> { if (mediaOn && !core.link.ble) media().thumbs(m.optJSONArray("ids")); return true }
                    "media.save"   -> { if (mediaOn) media().let { mm -> val ids = m.optJSONArray("ids"); run { mm.save(ids) } }; return true }
                    "media.delete" -> { if (mediaOn) media().let { mm -> val ids = m.optJSONArray("ids"); run { core.send(mm.delete(ids)) } }; return true }
                    "fs.list"      -> { if (filesOn) fs().let { f -> run { core.send(f.list(m)) } }; return true }
                    "fs.save"      -> { if (filesOn) fs().let { f -> val ps = m.optJSONArray("paths"); run { f.save(ps) } }; return true }
                    "fs.do"        -> { if (filesOn) fs().let { f -> run { core.send(f.act(m)) } }; return true }
                    "fs.expect"    -> { if (filesOn) fs().expect(str(m, "batch", 64), str(m, "path", 1000)); return true }
                    "hub.bt"       -> { val a = str(m, "address", 17).uppercase(Locale.ROOT)
                                        // An empty or missing address keeps the one already
                                        // learned. str() caps input at 17 characters, the length
                                        // of a colon-separated MAC.
                                        if (a.isNotEmpty()) btAddress = a
                                        // Unpairing touches Bluetooth services and may open
                                        // settings, so it runs on the background executor, not the
                                        // message thread.
                                        if (m.optBoolean("unpair")) core.bg.execute { unpairBt() }
                                        sendState(); return true }
                }
            }
        }
        return false
    }

    /* Created on first use. */
    private fun media(): Media = media ?: Media(this, core).also { media = it }

    /* Created on first use. */
    private fun fs(): FsBrowse = fs ?: FsBrowse(core).also { fs = it }

    /** Start/stop each feature to match the policy and the link; the hub thread goes when nothing is on. */
    private fun apply() {
        // Every feature needs both a live link (or a phone let in) and a peer that sent hub.policy.
        // Losing either stops calls and messages and drops media and fs, whatever the switches say.
        val live = (core.link.connected || core.peer.hosting) && peer
        if (live && callsOn) (calls ?: Calls(this, core).also { calls = it }).start()
        else { calls?.stop(); calls = null }
        if (live && messagesOn) (messages ?: Messages(this, core).also { messages = it }).start()
        else { messages?.stop(); messages = null }
        // Media and fs are not started here; they are created lazily by the first matching
        // request, so this only tears them down.
        if (!live || !mediaOn) { media?.stop(); media = null }
        if (!live || !filesOn) fs = null
        // The hub thread is shut down whenever the link or peer is gone or every feature is off. A
        // task queued afterwards lands on a shut-down executor, and run() swallows that, so such
        // late work is dropped rather than reviving the thread.
        if (!live || !callsOn && !messagesOn && !mediaOn && !filesOn) synchronized(this) { io?.shutdownNow(); io = null }
        // Bond watching only matters when calls and Bluetooth audio are both on. watchBonds is
        // idempotent, so calling it on every apply() is fine.
        watchBonds(live && callsOn && btAudio)
    }

    /* One feature switched from this phone: applied now and reported to the computer. */
    fun set(what: String, on: Boolean) {
        when (what) {
            "calls"    -> callsOn = on
            "messages" -> messagesOn = on
            "media"    -> mediaOn = on
            "files"    -> filesOn = on
            else       -> return
        }
        // apply() runs before hub.set is sent, so the state reported right after already reflects
        // the started or stopped feature.
        apply()
        core.send(msg("hub.set", "what" to what, "on" to on))
        sendState(); core.changed()
    }

    /* The permission screen answered: re-apply and report when a peer is connected; the pages redraw either way. */
    fun permsChanged() { if (peer) { apply(); sendState() }; core.changed() }

    /** What this phone can and allows, sent to the connected peer only when it changed. */
    fun sendState() {
        // Nothing is reported before hub.policy has marked the peer, or while the link is down.
        if (!peer || !core.link.connected) return
        val calls = JSONObject().put("perm", perm("calls")).put("missing", jsonArray(missing("calls"))).put("sims", this.calls?.sims() ?: JSONArray()).put("companion", CallCompanion.allowed(core.ctx))
        val sms   = JSONObject().put("perm", perm("messages")).put("missing", jsonArray(missing("messages"))).put("sims", messages?.sims() ?: JSONArray()).put("mms", true)
        val media = JSONObject().put("perm", perm("media")).put("remove", true)
        val files = JSONObject().put("perm", perm("files"))
        // While calls are off the computer gets an empty bt object rather than a stale one.
        val bt = if (callsOn) bt() else JSONObject()   // empty while calls are off
        val msg = msg("hub.state", "calls" to calls, "messages" to sms, "media" to media, "files" to files, "bt" to bt, "opens" to Settings.canDrawOverlays(core.ctx))
        val out = msg.toString()
        // The whole message is compared as text, so any change in any field, including overlay
        // permission or SIM list, resends. An identical state is never sent twice.
        if (out != lastState) { lastState = out; core.send(msg); core.changed() }
    }

    fun granted(p: String) = core.ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    /** The coarse permission state of a feature ("ok"/"partial"/"none"/"ask"), derived from what's granted. */
    fun perm(what: String): String {
        val perms = wanted(what)
        // A build without READ_SMS in its manifest can never offer messages, so no grant check is
        // made.
        if (what == "messages" && READ_SMS !in declared) return "none"
        // Full storage access on Android 11+ covers media regardless of the media permissions.
        if (what == "media" && Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) return "ok"
        // File browsing needs all-files access, which exists only from API 30; older systems
        // report "none".
        if (what == "files") return if (Build.VERSION.SDK_INT < 30) "none" else if (FsBrowse.allowed()) "ok" else "ask"
        // Example: calls with only READ_PHONE_STATE granted gives "partial"; with none of the five
        // it gives "ask". For media on 14+, selected-photos access alone also gives "partial".
        return if (perms.all { granted(it) }) "ok"
        else if (what == "media" && Build.VERSION.SDK_INT >= 34
                 && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) "partial"   // selected photos only
        else if (granted(main(what))) "partial" else "ask"
    }
    /** The short labels of what's still missing for a feature. */
    fun missing(what: String): List<String> = wanted(what).filter { !granted(it) }.map {
        // Any permission not listed maps to "media". This covers READ_MEDIA_IMAGES,
        // READ_MEDIA_VIDEO and READ_EXTERNAL_STORAGE, named once.
        when (it) {
            Manifest.permission.READ_PHONE_STATE     -> "state"
            Manifest.permission.READ_CALL_LOG        -> "numbers"
            Manifest.permission.ANSWER_PHONE_CALLS   -> "answer"
            Manifest.permission.CALL_PHONE           -> "dial"
            Manifest.permission.READ_SMS             -> "read"
            Manifest.permission.SEND_SMS             -> "send"
            Manifest.permission.READ_CONTACTS        -> "contacts"
            else                                     -> "media"
        }
    }.distinct()

    /**
     * "Ask it now" — opens the permission screen for what the computer asked for. When it can't be opened
     * from the background (no overlay permission and the app not shown), posts a notification instead.
     */
    private fun ask(what: String) {
        // Only known feature names open the screen; anything else from the computer is ignored.
        if (what !in listOf("calls","messages","media","files","bt")) return
        val i = Intent(core.ctx, PermActivity::class.java).putExtra("what", what).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Starting an activity from the background needs the overlay permission or a visible app.
        // Otherwise a notification lets the user open the screen.
        if (Settings.canDrawOverlays(core.ctx) || MainActivity.shown) try { core.ctx.startActivity(i) } catch (_: Throwable) {}
        else Notify.hubAsk(core.ctx, what, core.host?.name ?: tr("Your computer"))
    }

    // Bluetooth call audio.

    /** Whether the computer's Bluetooth address is known. */
    val btKnown: Boolean get() = btAddress.isNotEmpty()

    /** The Bluetooth state as reported in hub.state. */
    fun btState(): JSONObject = bt()

    /** Opens the system Bluetooth settings. */
    fun btSettings() = runCatching {
        core.ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Forget the computer's Bluetooth bond, off the main thread: unpair here where possible, open the
     *  Bluetooth settings, and tell the computer. */
    fun forgetBt() {
        core.bg.execute {
            // Settings are opened even after a successful unpair. A failed unpair already opened
            // them inside unpairBt.
            if (unpairBt()) btSettings()
            core.send(msg("hub.bt", "unpair" to true))
            core.changed()
        }
    }

    /** Opens the permission screen directly. */
    fun askHere(what: String) = runCatching {
        core.ctx.startActivity(Intent(core.ctx, PermActivity::class.java).putExtra("what", what).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Permission, radio, name, pairing progress, and whether the computer's device is bonded (and whether
     *  that bond is BLE-only). */
    private fun bt(): JSONObject {
        val o = JSONObject()
        // From API 31, reading adapter state needs BLUETOOTH_CONNECT. Without it only "allowed":
        // false is reported.
        if (Build.VERSION.SDK_INT >= 31 && !granted(Manifest.permission.BLUETOOTH_CONNECT)) return o.put("allowed", false)
        val a = core.ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return o.put("none", true)
        o.put("allowed", true)
            .put("radio", a.isEnabled)
            .put("name", runCatching { a.getName() }.getOrNull().orEmpty())
            .put("bonding", bonding).put("forget", forget)
        if (btAddress.isNotEmpty()) {
            val bonded = runCatching {
                a.bondedDevices.firstOrNull { it.address.equals(btAddress, true) }
            }.getOrNull()
            // The type read can throw; it then counts as 0, which is not LE, so the bond is
            // treated as usable.
            val le = bonded != null && (runCatching { bonded.type }.getOrDefault(0) == BluetoothDevice.DEVICE_TYPE_LE)
            // a BLE-only bond doesn't count as bonded for call audio
            o.put("bonded", bonded != null && !le).put("le", le)
        }
        return o
    }

    private fun unpairBt(): Boolean {
        // Each early exit returns true: there is nothing this code can unbond, so the caller
        // should not open settings for it.
        if (btAddress.isEmpty()) return true
        if (Build.VERSION.SDK_INT >= 31 && !granted(Manifest.permission.BLUETOOTH_CONNECT)) return true
        val a = core.ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return true
        val d = runCatching { a.getRemoteDevice(btAddress) }.getOrNull() ?: return true
        // forget is cleared first so a successful retry removes the "do it in settings" hint.
        forget = false
        if (d.bondState != BluetoothDevice.BOND_NONE && !unbond(d)) {
            Log.i("GarnoNia", "bt: can't forget $btAddress here")
            btSettings()   // hand off to the settings page
            forget = true  // the card shows that it has to be done there
            sendState()
            return false
        }
        // repaint once the bond has had time to clear
        core.bg.schedule({ lastState = ""; sendState() }, 1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        return true
    }

    /** Removes the bond through the hidden removeBond method; false when it fails or isn't there. */
    private fun unbond(d: BluetoothDevice): Boolean =
        runCatching { BluetoothDevice::class.java.getMethod("removeBond").invoke(d) as Boolean }
            .getOrDefault(false)

    @Synchronized private fun watchBonds(on: Boolean) {
        // bondWatch being non-null means a receiver is registered. Since the method is
        // synchronized, it is never registered twice.
        if (on == (bondWatch != null)) return    // already in the wanted state
        if (!on) {
            // Unregistering can throw if registration had failed or was already undone. It is
            // ignored so the state is still cleared.
            bondWatch?.let { try { core.ctx.unregisterReceiver(it) } catch (_: Throwable) {} }
            bondWatch = null
            bonding = false
            return
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                @Suppress("DEPRECATION")   // the typed overload needs API 33
                val d = i.getParcelableExtra<android.bluetooth.BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                @Suppress("MissingPermission")
                if (btAddress.isEmpty() || !d.address.equals(btAddress, true)) return
                val next = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                // bonding is true only while the system reports BOND_BONDING. Bonded or none both
                // end the pairing progress.
                bonding = next == BluetoothDevice.BOND_BONDING
                if (next == BluetoothDevice.BOND_NONE) forget = false   // the bond is gone
                sendState()
            }
        }
        try {
            core.ctx.registerReceiver(r, android.content.IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            // bondWatch is set only after a successful register, so a failure leaves it null and
            // the next apply() retries.
            bondWatch = r
        } catch (_: Throwable) {}
    }

    /** Forget the last peer's policy and state, so the next sendState reports afresh. */
    private fun reset() {
        // Everything goes back to off before apply(), so apply() sees no live peer and tears every
        // feature and the hub thread down.
        peer = false; callsOn = false; messagesOn = false; mediaOn = false; filesOn = false
        btAudio = false; btAddress = ""; lastState = ""; apply()
    }

    companion object {
        /* The runtime permissions each feature needs. */
        fun wanted(what: String): List<String> = when (what) {
            "calls"    -> listOf(READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE, ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS)
            "messages" -> listOf(READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
            "bt"       -> if (Build.VERSION.SDK_INT >= 31) listOf(BLUETOOTH_CONNECT) else emptyList()
            "media"    -> if (Build.VERSION.SDK_INT >= 33)
                            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
                            else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            else       -> emptyList()
        }

        /* What the ask path requests: the wanted set, plus selected-photos access for media on Android 14+. */
        fun request(what: String): List<String> = wanted(what) + when {
            what == "media" && Build.VERSION.SDK_INT >= 34 -> listOf(READ_MEDIA_VISUAL_USER_SELECTED)
            else -> emptyList()
        }

        /* The display name of a feature. */
        fun label(what: String): String = when (what) {
            "messages" -> tr("Messages")
            "calls"    -> tr("Calls")
            "bt"       -> tr("Calls on the computer")
            "files"    -> tr("Files")
            else       -> tr("Photos and videos")
        }

        /* The one permission whose grant alone makes a feature "partial". */
        fun main(what: String): String = when (what) {
            "calls"    -> READ_PHONE_STATE
            "messages" -> READ_SMS
            else       -> wanted(what).first()
        }
    }
}
