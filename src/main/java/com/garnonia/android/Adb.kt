package com.garnonia.android

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import org.json.JSONObject

/**
 * Wireless debugging, which the computer uses as a bridge to this device's
 * screen, input and camera.
 *
 * It can be switched on by the program itself only once WRITE_SECURE_SETTINGS
 * has been granted; otherwise the developer settings are opened instead.
 */
class Adb(core: Core) : Feature(core) {

    // Bridge telemetry, pushed by the computer.

    @Volatile var bridge: String = ""
        private set
    @Volatile var bridgeMessage: String = ""
        private set
    @Volatile var viewed: Boolean = false
        private set
    @Volatile var camera: Camera = Camera()
        private set

    // Pairing: the pairing port is found over mDNS and sent to the computer
    // together with the code.

    @Volatile private var pairPort: Int = 0
    @Volatile var canPair = false
        private set
    private var nsd: android.net.nsd.NsdManager.DiscoveryListener? = null

    // The port wireless debugging accepts connections on, found over mDNS and
    // sent along with the state.
    @Volatile private var connectPort: Int = 0
    private var connectNsd: android.net.nsd.NsdManager.DiscoveryListener? = null

    /** Wireless debugging is switched on. */
    val wifiDebugging: Boolean
        get() = android.provider.Settings.Global.getInt(cr, "adb_enabled", 0) == 1 &&
                android.provider.Settings.Global.getInt(cr, "adb_wifi_enabled", 0) == 1

    val devOptions: Boolean
        get() = android.provider.Settings.Global.getInt(
            cr, "development_settings_enabled", 0
        ) == 1

    /** Whether turning it on can be done here at all. */
    val canEnable: Boolean
        get() = core.ctx.checkSelfPermission(
            "android.permission.WRITE_SECURE_SETTINGS"
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * The program itself turned wireless debugging on. Remembered so it can be
     * taken back off once nothing needs it.
     */
    private val ours: Boolean
        get() = core.store.flag("adb.ours", false)

    private fun setOurs(v: Boolean) = core.store.setFlag("adb.ours", v)

    // Turns wireless debugging back off a while after the computer has gone.
    private val autoOff = android.os.Handler(android.os.Looper.getMainLooper())
    // When the program last wrote the settings itself.
    private var ourWriteAt = 0L

    /** Only what the program itself turned on is turned off again. */
    val autoOffEnabled: Boolean
        get() = core.store.flag("adb.autoOff", false)

    fun setAutoOff(on: Boolean) {
        core.store.setFlag("adb.autoOff", on)
        // Turning auto-off off also cancels a switch-off that is already waiting.
        if (on) scheduleAutoOff() else autoOff.removeCallbacksAndMessages(null)
        core.changed()
    }

    private fun scheduleAutoOff() {
        autoOff.removeCallbacksAndMessages(null)
        // Auto-off only ever turns off what the program turned on itself, and only when the
        // permission is held.
        if (!autoOffEnabled || !canEnable || !ours) return
        // Something is using it.
        if (core.link.connected) return
        // The conditions are checked again when the timer fires, since a host may have connected
        // or the mark may have been dropped during the two minutes.
        autoOff.postDelayed({
            if (autoOffEnabled && ours && !core.link.connected && wifiDebugging) {
                if (enable(false)) sendState()
            }
        }, AUTO_OFF_MS)
    }

    /**
     * With no host connected, this is false.
     */
    val known: Boolean
        get() = knownKey()?.let { core.store.flag(it, false) } ?: false

    // Whether this host asked for the bridge, as last remembered; true until it
    // says otherwise.
    fun neededBy(h: Host): Boolean =
        core.store.flag(needKey(h.id), true)

    /** What the connected host answered about the bridge. */
    @Volatile private var need: Boolean? = null

    /** Whether anything is waiting on this feature. */
    val needed: Boolean
        get() = need ?: core.host?.let { neededBy(it) } ?: true

    /** Pairing still has to be done, or input is blocked. */
    val setupNeeded: Boolean
        get() = (!paired && (!known || bridge == "needsPair" || canPair)) || inputBlocked

    @Volatile var inputBlocked: Boolean = false
        private set

    /** The pairing is already done. */
    val paired: Boolean
        get() = bridge == "ready"

    /** An attempt to turn it on is waiting for its result. */
    private var trying = false
    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    private val cr: ContentResolver get() = core.ctx.contentResolver
    private var seenOn = false

    init {
        // A setting found off cannot have been turned on by the program.
        seenOn = wifiDebugging
        if (!seenOn) setOurs(false)
        val o = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                val now = wifiDebugging
                when {
                    !now -> setOurs(false)
                    // Turned on by someone else rather than by the program's
                    // own write a moment ago.
                    !seenOn && android.os.SystemClock.elapsedRealtime() - ourWriteAt > 3_000L -> setOurs(false)
                }
                // This is updated only after the comparison above, so the next change is judged
                // against the state before it.
                seenOn = now
                sendState()
                // Unless an attempt is still waiting for it to come on.
                if (!trying || wifiDebugging) check()
            }
        }
        cr.registerContentObserver(
            android.provider.Settings.Global.getUriFor("adb_wifi_enabled"), false, o
        )
        cr.registerContentObserver(
            android.provider.Settings.Global.getUriFor("development_settings_enabled"), false, o
        )
        // adb_enabled as well, since wireless debugging needs both switches.
        cr.registerContentObserver(
            android.provider.Settings.Global.getUriFor("adb_enabled"), false, o
        )

        // Look again when the screen comes on or is unlocked, since check()
        // waits for that.
        core.ctx.registerReceiver(object : android.content.BroadcastReceiver() {
            // Any pending round of tries is dropped and started again now that the screen may be
            // usable.
            override fun onReceive(c: Context, i: android.content.Intent) = check()
        }, android.content.IntentFilter().apply {
            addAction(android.content.Intent.ACTION_USER_PRESENT)
            addAction(android.content.Intent.ACTION_SCREEN_ON)
        })
    }

    /** A pairing code has been sent and the result is awaited. */
    @Volatile var pairing: Boolean = false
        private set

    /** Whether any network has Wi-Fi transport; assumed so when it cannot be read. */
    val onWifiNetwork: Boolean
        get() = try {
            val cm = core.ctx.getSystemService(android.net.ConnectivityManager::class.java)
            cm.allNetworks.any { n ->
                cm.getNetworkCapabilities(n)
                    ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        } catch (_: Throwable) {
            // When it cannot be read, it is treated as being on Wi-Fi, so enable is not blocked.
            true
        }

    // -- Network ---------------------------------------------------------------

    /** True while a hotspot or USB tethering interface is up. */
    fun isHotspotActive(): Boolean = try {
        java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .any { n -> listOf("ap", "swlan", "rndis", "tether").any { n.name.startsWith(it) } }
    } catch (_: Throwable) {
        // An error reading the interfaces counts as no hotspot.
        false
    }

    /**
     * This device's IPv4 address for the computer to reach: Wi-Fi and Ethernet
     * first while on a Wi-Fi network, otherwise hotspot and tethering
     * interfaces first; empty if there is none.
     */
    fun address(): String = try {
        val all = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
        val tether = listOf("ap", "swlan", "rndis", "tether")
        // For example, while on a Wi-Fi network an address on "wlan0" wins over one on "ap0".
        // Otherwise the hotspot address wins.
        val order = if (onWifiNetwork) listOf("wlan", "eth") + tether
        else tether + listOf("wlan", "eth")
        // If no preferred interface has an address, the first non-loopback, non-link-local IPv4
        // address on any interface is used.
        order.firstNotNullOfOrNull { p ->
            all.filter { it.name.startsWith(p) }
                .flatMap { java.util.Collections.list(it.inetAddresses) }
                .firstOrNull { it is java.net.Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
                ?.hostAddress?.takeIf { it.isNotEmpty() }
        } ?: all.flatMap { java.util.Collections.list(it.inetAddresses) }
            .firstOrNull { it is java.net.Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress ?: ""
    } catch (_: Throwable) {
        ""
    }

    // -- Outgoing --------------------------------------------------------------

    fun sendState() {
        val on = wifiDebugging
        // The connect port is watched only while wireless debugging is on and
        // the computer is connected.
        if (on && core.link.connected) watchConnectPort() else { stopConnectWatch(); connectPort = 0 }
        val hotspot = isHotspotActive()

        core.send(msg(
            "adb.state",
            "devOptions" to devOptions,
            "wifi" to on,
            "canEnable" to canEnable,
            "address" to address(),
            "full" to true,
            "port" to connectPort,
            "net" to onWifiNetwork,
            "hotspot" to hotspot,
        ))
        core.changed()
    }

    fun openSettings() {
        val i = Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
            .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            core.ctx.startActivity(i)
        } catch (_: Throwable) {
        }
    }

    /** Turn it on where it can be turned on, otherwise send someone to settings. */
    fun turnOn() {
        // The state is sent either way, so the computer sees the current switch values.
        if (!enable(true, byPerson = true)) openSettings()
        sendState()
    }

    fun enable(on: Boolean, byPerson: Boolean = false): Boolean {
        // Without WRITE_SECURE_SETTINGS nothing is written and the result is false, which makes
        // turnOn open the settings.
        if (!canEnable) return false
        // Not turned on without a Wi-Fi network.
        if (on && !onWifiNetwork) return false
        val wasOn = wifiDebugging
        // The time is taken before the writes so that the observer, which drops the "ours" mark
        // for a switch-on more than three seconds after this, keeps the mark for the change these
        // writes cause.
        ourWriteAt = android.os.SystemClock.elapsedRealtime()
        // If any write throws, the writes after it are skipped, done is false and the "ours" mark
        // is left as it was.
        val done = try {
            // Developer options, the authorisation timeout, then both adb switches.
            if (on) android.provider.Settings.Global
                .putInt(cr, "development_settings_enabled", 1)
            // Failing to set the authorisation timeout does not stop the rest.
            if (on) try {
                android.provider.Settings.Global
                    .putLong(cr, "adb_allowed_connection_time", 0L)
            } catch (_: Throwable) {
            }
            // Turning it off clears only adb_wifi_enabled; adb_enabled and developer options stay
            // as they are.
            if (on) android.provider.Settings.Global.putInt(cr, "adb_enabled", 1)
            android.provider.Settings.Global
                .putInt(cr, "adb_wifi_enabled", if (on) 1 else 0)
            true
        } catch (_: Throwable) {
            false
        }
        if (done) {
            // Marked as ours only when the program itself turned it on from
            // off; turning it on by request, or off, drops that mark.
            if (on && !byPerson) {
                // If it was already on, something else turned it on, so it is not marked as the
                // program's own and auto-off is not scheduled.
                if (!wasOn) {
                    setOurs(true)
                    scheduleAutoOff()
                }
            } else {
                // Any successful request from a person, and any switch-off, clears the mark, so
                // auto-off never turns off what a person asked for.
                setOurs(false)
            }
        }
        return done
    }

    /**
     * Look again whether anything needs turning on. Up to three tries, two
     * seconds apart.
     */
    fun check(tries: Int = 3) {
        // This clears every pending callback on main, including queued check() calls and the
        // sendState() posts from the connect-port watch, so only the newest round of tries runs.
        main.removeCallbacksAndMessages(null)
        trying = false
        // Connected, on Wi-Fi, asked for, and not yet on.
        if (!core.link.connected || wifiDebugging || !onWifiNetwork || !needed) {
            settle(false); return
        }
        // Only while the screen is on and unlocked; the receiver looks again
        // when it is.
        if (!unlocked()) return
        // trying is true only when the writes succeeded; while it is true and the setting is still
        // off, the observer does not start a new round of tries.
        trying = enable(true)
        main.postDelayed({
            trying = false
            // Still off: try again, or tell the person it is off.
            if (core.link.connected && !wifiDebugging) {
                // With the default of three tries, enable runs at 0, 2 and 4 seconds, and the
                // person is notified at 6 seconds. If the permission is missing, enable fails and
                // the notice comes at 2 seconds.
                if (canEnable && tries > 1) check(tries - 1) else settle(true)
            } else {
                settle(false)
            }
        }, 2_000L)
    }

    /** The screen is on and not locked. */
    private fun unlocked(): Boolean {
        val pm = core.ctx.getSystemService(android.os.PowerManager::class.java)
        // A missing system service counts as unlocked.
        if (pm != null && !pm.isInteractive) return false
        val km = core.ctx.getSystemService(android.app.KeyguardManager::class.java)
        if (km != null && km.isKeyguardLocked) return false
        return true
    }

    /**
     * Connected and asked for, but wireless debugging could not be turned on;
     * the person has been notified.
     */
    @Volatile var off = false
        private set

    private fun settle(now: Boolean) {
        // The notification is posted or cancelled only when the state changes.
        if (now == off) return
        off = now
        if (now) {
            Notify.adbOff(core.ctx, core.host?.name ?: tr("your computer"))
        } else {
            Notify.cancelAdbOff(core.ctx)
        }
        core.changed()
    }

    private fun stopConnectWatch() {
        // The field is cleared before stopping, so a failed stop still lets a new watch start.
        val l = connectNsd ?: return
        connectNsd = null
        try {
            core.ctx.getSystemService(android.net.nsd.NsdManager::class.java)
                .stopServiceDiscovery(l)
        } catch (_: Throwable) {
        }
    }

    override fun onWelcome(host: Host) {
        // The answer from the last connection is dropped, so the value stored for the host applies
        // until the computer answers.
        need = null
        // A host is back, so a pending switch-off is cancelled.
        autoOff.removeCallbacksAndMessages(null)
        sendState()
        // This is posted so that check() runs after the welcome has been handled.
        main.post { check() }
    }

    override fun onClosed() {
        viewed = false
        camera = Camera()
        stopConnectWatch()
        stopPortSearch()
        // No longer connected, so this clears the note that it is off.
        main.post { check() }
        // Turn it back off after a while if the program turned it on.
        scheduleAutoOff()
    }

    override fun onMessage(t: String, m: JSONObject): Boolean {
        when (t) {
            "adb.enable" -> {
                // The computer's answer stands as a need does: turned off, it stays off until asked
                // for again.
                val on = m.optBoolean("on", true)
                need = on
                // The answer is stored for this host, so it outlasts the connection through
                // neededBy().
                core.host?.let { core.store.setFlag(needKey(it.id), on) }
                enable(on)
                sendState()
            }

            "adb.bridge" -> {
                // The earlier state is kept to catch the change to "ready", so the port search is
                // stopped only once.
                val before = bridge
                bridge = m.optString("state")
                bridgeMessage = m.optString("message")
                canPair = m.optBoolean("canPair", false)
                inputBlocked = m.optBoolean("inputBlocked", false)
                viewed = m.optBoolean("viewed", false)
                // A message without a camera object resets the camera to its defaults.
                m.optJSONObject("camera")?.let {
                    camera = Camera(
                        on = it.optBoolean("on"),
                        facing = it.optString("facing").takeIf { f -> f == "back" || f == "front" },
                        error = it.optString("error"),
                        virtual = it.optBoolean("virtual"),
                    )
                } ?: run { camera = Camera() }

                // A finished pairing is worth a line either way, and only once.
                if (pairing && bridge != "connecting") {
                    // Any state other than "connecting" ends the pairing. Only "ready" and
                    // "needsPair" produce a notification.
                    pairing = false
                    if (bridge == "ready") {
                        Notify.pairResult(core.ctx,
                            tr("Paired with {name}",
                                "name" to (core.host?.name ?: tr("your computer"))),
                            tr("Its screen, mouse, keyboard and sound work with this device now."),
                            false)
                    } else if (bridge == "needsPair") {
                        Notify.pairResult(core.ctx, tr("Pairing didn’t work"),
                            bridgeMessage.ifEmpty { tr("Try a new code.") },
                            true)
                    }
                }

                // Paired: the pairing port is no longer needed.
                if (bridge == "ready" && before != "ready") {
                    stopPortSearch()
                }

                if (m.has("need")) {
                    val wanted = m.optBoolean("need", true)
                    // This is worked out before need is overwritten, so it is true only when the
                    // answer goes from not needed to needed.
                    val newlyNeeded = !needed && wanted
                    need = wanted
                    core.host?.let { core.store.setFlag(needKey(it.id), wanted) }
                    // Newly asked for: look now. No longer asked for: drop the
                    // note that it is off.
                    if (newlyNeeded) main.post { check() } else if (!wanted && off) settle(false)
                }

                // Whether this host is paired is remembered per host.
                knownKey()?.let {
                    when (bridge) {
                        "ready" -> core.store.setFlag(it, true)
                        "needsPair" -> core.store.setFlag(it, false)
                    }
                }
                core.changed()
            }

            else -> return false
        }
        return true
    }

    // -- Pairing ---------------------------------------------------------------

    /**
     * Start looking for the pairing port and ask the person for the code that
     * Settings shows.
     */
    fun askForCode() {
        findPairPort()
        Notify.pairCode(core.ctx, core.host?.name ?: tr("your computer"))
    }

    /** Ask the computer to show or close this device's screen. */
    fun showOnComputer(open: Boolean) {
        core.send(msg("phone.mirror", "open" to open))
    }

    fun cameraOnComputer(open: Boolean, facing: String = "back") {
        core.send(msg("phone.camera", "open" to open, "facing" to facing))
    }

    /** Hand the six digits to the host and let it do the rest. */
    fun sendPairCode(code: String) {
        // Separators are dropped, so "123 456" is sent as "123456".
        val digits = code.filter { it.isDigit() }
        if (digits.length != 6) {
            Notify.pairResult(core.ctx, tr("The pairing code has six digits"),
                tr("Type the code Settings shows."), true)
            return
        }
        if (!core.link.connected) {
            Notify.pairResult(core.ctx, tr("Not connected"),
                tr("Connect to your computer in GarnoNia first."),
                true)
            return
        }
        pairing = true
        // pairPort is still 0 if the pairing service has not been resolved yet.
        core.send(msg("adb.pair", "code" to digits, "port" to pairPort))
        Notify.pairResult(core.ctx, tr("Pairing…"),
            tr("Sent to {name}", "name" to (core.host?.name ?: tr("your computer"))),
            false, true)
        core.changed()
    }

    /** Listen for this device advertising its pairing port. */
    private fun findPairPort() {
        if (nsd != null) return
        // If discovery fails to start, nsd is cleared so that a later askForCode can try again.
        nsd = watchOwn("_adb-tls-pairing._tcp", { nsd = null }) { pairPort = it }
    }

    /**
     * Follow the port wireless debugging accepts connections on, and send the
     * state again whenever it changes.
     */
    private fun watchConnectPort() {
        if (connectNsd != null) return
        connectNsd = watchOwn("_adb-tls-connect._tcp",
            { connectNsd = null },
            {
                // Only a changed port triggers a new state message, and sendState runs on the main
                // thread.
                if (it != connectPort) {
                    connectPort = it
                    main.post { sendState() }
                }
            })
    }

    /**
     * Start discovering services of [type] and hand back the listener, or null
     * if discovery could not be started.
     */
    private fun watchOwn(
        type: String, failed: () -> Unit, found: (Int) -> Unit,
    ): android.net.nsd.NsdManager.DiscoveryListener? {
        val nsd = core.ctx.getSystemService(android.net.nsd.NsdManager::class.java) ?: return null
        // Other devices advertise the same services; only those at this
        // device's own address count.
        val me = address()
        val l = object : android.net.nsd.NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = failed()
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(service: android.net.nsd.NsdServiceInfo) {}
            override fun onServiceFound(service: android.net.nsd.NsdServiceInfo) {
                try {
                    @Suppress("DEPRECATION")
                    nsd.resolveService(service, object : android.net.nsd.NsdManager.ResolveListener {
                        override fun onResolveFailed(
                            info: android.net.nsd.NsdServiceInfo, errorCode: Int,
                        ) {}
                        override fun onServiceResolved(
                            info: android.net.nsd.NsdServiceInfo,
                        ) {
                            // me was read once, when discovery started. If the address was empty
                            // then, a service at any address is accepted.
                            val at = info.host?.hostAddress ?: ""
                            // Only this device's own service.
                            if (me.isEmpty() || at == me) found(info.port)
                        }
                    })
                } catch (_: Throwable) {
                }
            }
        }
        // If discovery cannot be started, null is returned and the caller's field stays empty, so
        // it can be tried again.
        return try {
            nsd.discoverServices(type, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, l)
            l
        } catch (_: Throwable) {
            null
        }
    }

    private fun knownKey() = core.host?.let { "adb.known.${it.id}" }

    // Per host: whether it asked for the bridge.
    private fun needKey(id: String) = "adb.need.$id"

    private fun stopPortSearch() {
        // The field is cleared before stopping, so a failed stop still lets a new search start.
        val l = nsd ?: return
        nsd = null
        try {
            core.ctx.getSystemService(android.net.nsd.NsdManager::class.java)
                .stopServiceDiscovery(l)
        } catch (_: Throwable) {
        }
    }

    /** This device's camera as the computer reports it. */
    data class Camera(
        val on: Boolean = false,
        val facing: String? = null,
        val error: String = "",
        val virtual: Boolean = false,
    )

    companion object {
        /** How long after the computer has gone wireless debugging is turned back off. */
        const val AUTO_OFF_MS = 120_000L
    }
}
