package com.garnonia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** The phone's core: discovery, the link and every feature, over one
 *  shared session. Process singleton. */
class Core private constructor(val ctx: Context) : Link.Events {
    val store = Store(ctx)
    init { I18n.init(ctx, store) }
    val version = MutableStateFlow(0)       // bumped on every change
    val bg: ScheduledExecutorService = Executors.newScheduledThreadPool(2) {
        Thread(it, "td-core").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    val discovery = Discovery(ctx,
        { JSONObject().put("id", store.deviceId).put("name", store.deviceName) },
        { changed() },
        { onInvite(it) })
    val link = Link(store, this)
    val ble = Ble(ctx,
        { JSONObject().put("id", store.deviceId).put("name", store.deviceName).put("os", "android") },
        { id -> store.hosts().any { it.id == id } },
        { changed() },
        { onInvite(it) })
    /** The other direction over Bluetooth: advertises this phone and accepts
     *  pipes opened to it. */
    val serve = BleServe(ctx,
        { JSONObject().put("id", store.deviceId).put("name", store.deviceName).put("os", "android") },
        { changed() },
        { f, p -> onServeOpen(f, p) })

    init {
        // Last time anything came in over either Bluetooth direction.
        link.bleRx = { maxOf(ble.lastDown, serve.lastRx) }
        discovery.onHost = { returnTick() }
    }

    private val returnPrefs: SharedPreferences = ctx.getSharedPreferences("phone-return", 0)

    val sync = PairSync(this)
    val clip = Clip(this)
    val notifs = Notifs(this)
    val history = History(this)
    val files = Files(this)
    val fclip = FileClip(this)
    val info = PhoneInfo(this)
    val apps = Apps(this)
    val wake = Wake(this)
    val adb = Adb(this)
    val pointer = Pointer(this)
    val input = Input(this)
    val drive = Drive(this)
    val screen = Screen(this)
    val macSound = MacSound(this)
    val shortcuts = Shortcuts(this)
    val kvm = Kvm(this)
    val deck = Deck(this)
    val remote = Remote(this)

    val bleOn get() = store.flag("ble", true)
    val bleWifiOff get() = store.flag("bleWifiOff", true)

    /** Created when first wanted, not at launch. */
    private val btPadLazy = lazy { BtPad(this) }
    val btPad: BtPad by btPadLazy

    /** True once it exists, without creating it. */
    val btPadMade: Boolean get() = btPadLazy.isInitialized()

    /** Whether a module is on: fixed ones always, the rest unless they were
     *  switched off at start. */
    fun moduleOn(id: String): Boolean = id in Modules.FIXED || id !in modulesAtStart

    /** The connected computer, or null. */
    val host get() = if (link.connected) link.host else null

    /** The computer being returned to while the link is down. */
    val returning get() = if (!link.connected) returnHost() else null

    private var started = false

    private val wifiFast by lazy { WifiFast(ctx) }

    private fun start() {
        // Idempotent. After an exit, only wake() clears the flag and starts again.
        if (started || store.flag("exited", false)) return
        started = true
        discovery.start()
        // Reconnect ticker.
        bg.scheduleWithFixedDelay({
            runCatching { returnTick() }.onFailure { Log.e("GarnoNia", "reconnect", it) }
        }, 3, 3, TimeUnit.SECONDS)
        runCatching { peer.start() }.onFailure { Log.e("GarnoNia", "peer", it) }
        Notify.channels(ctx)
        updates.start()
        history.start()
        // The trackpad only if it was in use.
        if (store.flag("remote.btpad", false)) btPad.start()
        runCatching { bank.start() }.onFailure { Log.e("GarnoNia", "bank", it) }
        // Bluetooth ticker.
        bg.scheduleWithFixedDelay({
            runCatching { bleTick() }.onFailure { Log.e("GarnoNia", "ble", it) }
        }, 2, 2, TimeUnit.SECONDS)
        // Set here, after construction, because the performance getter reads the store.
        link.keepPinging = performance
        // What counts as busy on this phone.
        link.busyHere = {
            screen.viewing || adb.viewed || remote.active || files.moving ||
                mirror.wanted ||
                sound.wanted ||
                SoundService.running != null ||
                MainActivity.shown
        }
        // Wake the link when the screen comes on or the phone is unlocked.
        runCatching {
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            ctx.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { link.wake() }
            }, f)
        }
    }

    /** Keep the link pinging while idle. */
    var performance: Boolean
        get() = store.flag("performance", false); set(v) { store.setFlag("performance", v); link.keepPinging = v; changed() }

    /** Reach a computer by its tailnet address when it isn't on this network. */
    var tailscale: Boolean
        get() = store.flag("tailscale", true); set(v) { store.setFlag("tailscale", v); changed() }

    /** Keep reconnecting while GarnoNia is in the background. */
    var reconnectBg: Boolean
        get() = store.flag("reconnectBg", true); set(v) { store.setFlag("reconnectBg", v); changed() }

    /** GarnoNia was opened: return to the last computer now, or reconnect a
     *  session that dropped in the background. */
    fun foreground() {
        link.wake()
        // A pending return is tried at once, without waiting for its back-off or the 3 s ticker.
        if (returnHost() != null) { returnAfter = 0; returnTick(); return }
        val h = resumeLater ?: return; resumeLater = null
        // A drop kept for later is used once; it is skipped if a session, a connect or a pairing
        // has started since.
        if (link.connected || link.state == "connecting" || link.pair != null || peer.connected) return
        // The stored copy of that computer.
        val host = store.hosts().firstOrNull { it.id == h.id } ?: return
        Log.i("GarnoNia", "opened: reconnecting to ${host.name}")
        // Off the main thread.
        bg.execute { connect(host) }
    }

    /** GarnoNia was left: pause connecting to the returning computer when it
     *  should not reconnect in the background. */
    fun background() {
        // Only an active return is paused; a resumeLater waits for foreground() anyway.
        if (inBackground() && returnHost() != null) link.pauseConnecting()
    }

    /** In the background with background reconnecting off. */
    private fun inBackground() = !reconnectBg && !MainActivity.shown
    private val resumeTried = HashMap<String, Long>()

    /** One pass of the Bluetooth tick: trim Bluetooth while on Wi-Fi, scan and
     *  advertise when allowed, and move a Bluetooth session onto the network
     *  once the computer shows up there. */
    private fun bleTick() {
        ble.prune()
        // Once Wi-Fi carries the session, the Bluetooth side channels are released.
        if (bleWifiOff && link.connected && net.via == "Wi-Fi") {
            link.dropAlt(); ble.trim(); serve.trim()
        }
        // Scan only while unconnected or while the session itself rides Bluetooth.
        ble.scan(bleOn && ble.allowed() && ble.radioOn && (!link.connected || link.ble))
        if (!bleOn && ble.found.isNotEmpty()) ble.stop()
        // Advertise only while nothing is connected, since a pipe opened here would find the
        // session already taken.
        serve.advertise(bleOn && serve.allowed() && ble.radioOn && !link.connected && !peer.connected)
        if (!bleOn && serve.found.isNotEmpty()) serve.stop()

        val h = link.host
        if (link.connected && !link.ble) screen.onWifi()
        if (h == null || !link.connected || !link.ble || link.resuming) return
        val found = discovery.found[h.id] ?: return
        // At most one try per address every 8 s.
        val now = System.currentTimeMillis()
        // At most one move is tried for each address within any 8 s, even when the ticker runs
        // every 2 s.
        if (now - (resumeTried[found.address] ?: 0L) < 8_000) return
        resumeTried[found.address] = now
        Log.i("GarnoNia", "${h.name} is on the network at ${found.address}: moving the session there")
        link.resume(found.address, found.port)
    }

    /** What the discovery found, plus whatever is reachable by Bluetooth. */
    fun nearby(): List<Found> {
        val net = discovery.list()
        val ble = ble.found.values.filter { bleOn && net.none { n -> n.id == it.id } }.sortedBy { it.name }
        val all = net + ble
        val serve = serve.found.values.filter { bleOn && all.none { n -> n.id == it.id } }.sortedBy { it.name }
        return all + serve
    }

    /** Whether a computer is found on the network or, with Bluetooth on,
     *  over Bluetooth. */
    fun isNear(id: String) = discovery.found.containsKey(id) ||
        (bleOn && (ble.found.containsKey(id) || serve.found.containsKey(id)))

    var background: Boolean
        get() = store.flag("background", true); set(v) { store.setFlag("background", v); changed() }

    /** Switch the language; the notification channel labels follow. */
    fun setLanguage(code: String) {
        I18n.choose(code, store)
        Notify.channels(ctx)
        changed()
    }

    /** Something changed — tell every screen to re-read. */
    fun changed() {
        // Hold fast Wi-Fi only while something is streaming over it.
        val holdFor =
            (link.connected && !link.wired && (screen.viewing || adb.viewed || remote.active)) ||
                (peer.connected &&
                    (PeerScreen.viewer != null || PeerScreen.screenActive ||
                        PeerScreen.standaloneSoundActive || peer.isPlayingAudio() ||
                        peer.isCapturingAudio()))
        runCatching { wifiFast.hold(holdFor) }
        runCatching { link.nudge() }
        // Every change bumps the count, so collectors re-read the state even when nothing else
        // differs.
        version.value = version.value + 1
        main.post {
            TwinService.refresh(ctx)
            if (started) bank.checkSoon()
        }
    }

    /** Send to the computer, unless net holds the message back; to the phone let in, during a phone session. */
    fun send(m: JSONObject): Boolean = net.holdOut(m) || link.send(m) || peer.reply(m)

    fun hosts() = store.hosts()

    /** Open a connection to a computer — last one, or one just picked. */
    fun connect(h: Host) {
        // Already connected to that computer: nothing to do.
        if (link.connected && link.host?.id == h.id && link.host?.fp == h.fp) return
        // A deliberate connect ends any pending return.
        stopReturn()
        connect(h, skipNet = false)
    }

    private fun connect(h: Host, skipNet: Boolean) {
        resumeUntil = 0
        // Wi-Fi debugging on first when this computer needs it.
        if (adb.canEnable && !adb.wifiDebugging && adb.neededBy(h)) adb.enable(true)
        // Prefer the address discovery found, and store it.
        val found = if (skipNet) null else discovery.found[h.id]
        if (found != null && (found.address != h.address || found.port != h.port)) {
            h.address = found.address; h.port = found.port; store.putHost(h)
        }
        // Over Bluetooth when that is the only way to reach it.
        val overBle = found == null && bleOn && (serve.get(h.id) != null || ble.get(h.id) != null)
        triedNet = !overBle
        if (overBle) {
            bg.execute {
                val port = blePipe(h.id)
                // No pipe: dial the stored address unless it is the loopback one.
                if (port != null) link.connect(h, blePort = port)
                else if (h.address != "127.0.0.1") link.connect(h)
            }
            return
        }
        // Not on this network: every other try goes through Tailscale.
        if (found == null && tailscale) {
            // Flips on every try made while the computer is off the local network, so tries
            // alternate between Tailscale and the stored address.
            tailTurn = !tailTurn
            val tail = Tailnet.address(h)
            if (tailTurn && tail != null && tail != h.address && Tailnet.onIt()) {
                Log.i("GarnoNia", "${h.name} isn’t on this network: through Tailscale")
                link.connect(h.copy(address = tail))
                return
            }
        }
        link.connect(h)
    }

    /** A pipe was opened to this phone over Bluetooth: connect a known
     *  computer if nothing else is going on, or take an unknown one as an
     *  invite. */
    private fun onServeOpen(f: Found, port: Int): Boolean {
        val host = store.hosts().firstOrNull { it.id == f.id }
        if (host != null) {
            // false leaves the pipe unused while any session or pairing is under way.
            if (link.connected || link.state == "connecting" || link.pair != null || peer.connected) return false
            // An unknown device that opens a pipe is offered as an invite. false tells BleServe
            // that the pipe was not taken for a session.
            Log.i("GarnoNia", "${f.name} opened a Bluetooth pipe: connecting")
            stopReturn(); resumeUntil = 0
            link.connect(host, blePort = port)
            return true
        }
        onInvite(f.copy(invited = true))
        return false
    }

    /** A Bluetooth pipe to that device, through whichever direction has it. */
    private fun blePipe(id: String): Int? =
        (if (serve.get(id) != null) serve.open(id) else null)
            ?: if (ble.get(id) != null) ble.open(id) else null

    @Volatile
    private var wiredNonce = ""

    /** A computer reached through the USB cable: connect to it if it is
     *  paired, or pair with it. */
    fun connectWired(id: String, port: Int, nonce: String, name: String) {
        val h = link.host
        // The cable fires repeatedly for the same computer; it is ignored while that wired session
        // is up or starting.
        if (h?.id == id && link.wired && link.state in setOf("connected", "connecting")) return
        if (peer.connected) {
            Log.i("GarnoNia", "USB: ${name.ifEmpty { id }} found, but another phone is connected"); return
        }
        val known = store.hosts().firstOrNull { it.id == id }
        if (known == null) {
            // A failed pairing can be replaced; one still in progress cannot.
            if (link.pair != null && link.pair?.phase != "failed") {
                Log.i("GarnoNia", "USB: already pairing"); return
            }
            Log.i("GarnoNia", "USB: pairing with ${name.ifEmpty { id }} through the cable")
            stopReturn(); resumeUntil = 0; wiredNonce = nonce
            invite?.let { discovery.clearInvite(it.id) }; invite = null
            link.startPairing("127.0.0.1", port, name.ifEmpty { "Computer" }, nonce)
        } else {
            Log.i("GarnoNia", "USB: connecting to ${known.name} through the cable")
            stopReturn(); resumeUntil = 0; wiredNonce = nonce
            link.connect(known, usbPort = port)
        }
    }

    /** Connect to or pair with a computer named by a QR code, through the
     *  first address that answers. False when none does. */
    fun connectQr(id: String, addrs: List<String>, port: Int, nonce: String, name: String): Boolean {
        if (id.isBlank() || port !in 1..65535) return false
        fun open(a: String, p: Int) = runCatching {
            Socket().use { it.connect(InetSocketAddress(a, p), 800) }
        }.isSuccess
        val known = store.hosts().firstOrNull { it.id == id }
        if (known != null) {
            // The stored address while it answers, else the first QR address that does.
            val h = if (discovery.found[known.id] != null || open(known.address, known.port)) known
                    else known.copy(address = addrs.firstOrNull { open(it, port) } ?: return false, port = port)
            Log.i("GarnoNia", "QR: connecting to ${known.name}")
            connect(h); return true
        }
        val a = addrs.firstOrNull { open(it, port) } ?: return false
        stopReturn(); resumeUntil = 0
        Log.i("GarnoNia", "QR: pairing with ${name.ifEmpty { id }} at $a")
        invite?.let { discovery.clearInvite(it.id) }; invite = null
        link.startPairing(a, port, name.ifEmpty { "Computer" }, nonce, qr = true)
        return true
    }

    fun disconnect() { stopReturn(); resumeUntil = 0; resumeHost = null; resumeLater = null; link.disconnect() }
    fun switchTo(h: Host) { disconnect(); connect(h) }

    /** Pair with a computer found on the network, or with a device found over
     *  Bluetooth through a pipe opened here. */
    fun pair(f: Found) {
        if (f.address.isBlank()) return
        if (!f.address.startsWith("blp:") && !f.address.startsWith("ble:") &&
                f.port !in 1..65535) return
        invite = null
        discovery.clearInvite(f.id)
        // Bluetooth entries carry no real port, so the port check above is skipped for them.
        if (f.address.startsWith("blp:") || f.address.startsWith("ble:")) {
            // Show the pairing as opening while the pipe is set up.
            link.pairOpening(f.name)
            bg.execute {
                val port = blePipe(f.id)
                // Proceed only if this pairing is still the one opening: a cancel or another
                // pairing in the meantime changes the phase or the port.
                if (link.pair?.phase != "connecting" || link.pair?.port != 0) return@execute
                if (port != null) { stopReturn(); link.startPairing("127.0.0.1", port, f.name, viaBle = true); return@execute }
                link.pairUnreachable(
                    tr("{name} didn’t answer over Bluetooth. Open GarnoNia on it, or put both on the same Wi-Fi, then Pair again.",
                       "name" to f.name))
            }
            return
        }
        stopReturn(); link.startPairing(f.address, f.port, f.name)
    }

    /** Pair with a computer by a typed address, on the fixed pair port. */
    fun pairAddress(address: String) {
        val a = address.trim()
        if (a.isEmpty()) return
        // A typed address always uses the fixed pair port 47800 and also shows as the name.
        stopReturn(); link.startPairing(a, 47800, a)
    }

    @Volatile
    var invite: Found? = null
        private set
    fun dismissInvite() { invite?.let { discovery.clearInvite(it.id) }; invite = null; Notify.cancelInvite(ctx); changed() }

    /** Unpair: a return to or a session with that computer ends first. */
    fun forget(id: String) {
        if (returnHost()?.id == id) stopReturn()
        if (link.host?.id == id) link.disconnect()
        store.forgetHost(id); changed()
    }

    /** An invite: connect to a known computer, or offer to pair with an
     *  unknown one. */
    private fun onInvite(f: Found) {
        val host = store.hosts().firstOrNull { it.id == f.id }
        if (host != null) {
            if (peer.connected) { Log.i("GarnoNia", "invite from ${f.name}: a phone holds the session"); return }
            Log.i("GarnoNia", "invite from ${f.name}: connecting")
            // Already connected or connecting to it.
            if (link.host?.id == host.id && (link.state == "connected" || link.state == "connecting"))
                return
            // Carry the address the invite came from, unless it is a Bluetooth one.
            if (!f.address.startsWith("ble:") && !f.address.startsWith("blp:")) {
                host.address = f.address; host.port = f.port
            }
            connect(host); return
        }
        if (link.pair != null) return
        invite = f
        Notify.invite(ctx, f.name)
        changed()
    }

    @Volatile
    private var resumeHost: Host? = null
    /** The computer to reconnect to when GarnoNia is opened. */
    @Volatile
    private var resumeLater: Host? = null
    @Volatile
    private var resumeUntil = 0L
    // Return attempts back off exponentially after failures.
    @Volatile
    private var returnAfter = 0L
    private var returnFailures = 0
    @Volatile
    private var returnGeneration = 0
    @Volatile
    private var tailTurn = false
    /** Whether the last connect tried the network. */
    @Volatile
    private var triedNet = false
    /** The link changed state. */
    override fun onChange() { runCatching { share.linkChanged() }; runCatching { remote.linkChanged() }; changed() }

    override fun onWelcome(host: Host) {
        Log.i("GarnoNia", "session with ${host.name}")
        rememberReturn(host, link.sessionMarker())
        resumeUntil = 0
        Notify.cancelInvite(ctx)   // the question stops being asked once it is answered
        // Only one session at a time: a computer that connects ends the phone-to-phone session.
        if (peer.connected) {           // a computer takes the session from a phone
            Log.i("GarnoNia", "ending the phone session for ${host.name}")
            peer.disconnect()
        }
        // Over the cable: tell the computer the nonce this session answers.
        if (link.wired) link.send(JSONObject().put("t", "phone.wired").put("nonce", wiredNonce))
        // A cable session came in as 127.0.0.1: store the network address
        // instead when discovery knows it.
        discovery.found[host.id]?.takeIf { host.address == "127.0.0.1" }?.let {
            host.address = it.address; host.port = it.port; store.putHost(host)
        }
        for (f in features) runCatching { f.onWelcome(host) }.onFailure { Log.e("GarnoNia", "welcome", it) }
        changed()
    }

    override fun onMessage(m: JSONObject) {
        val type = m.optString("t")
        // Posted to the main thread so features handle messages there, in arrival order.
        main.post {
            for (f in features) {
                // A failing feature counts as having handled the message.
                val handled = try { f.onMessage(type, m) } catch (e: Exception) {
                    Log.e("GarnoNia", "message $type", e); true
                }
                if (handled) break
            }
        }
    }

    @Synchronized
    private fun rememberReturn(h: Host, socket: Any?) {
        // Each new session starts with the failure count and back-off cleared and the stored
        // target removed. Only a Mac that can reclaim, reached over the network rather than
        // Bluetooth, is stored again as the computer to return to.
        if (!link.canRememberReturn(h, socket)) return
        returnGeneration++; returnAfter = 0L; returnFailures = 0
        // commit rather than apply: returnHost reads the preferences straight back, and the next
        // tick must see the new value.
        returnPrefs.edit().remove("host").commit()
        if (h.os == "mac" && link.canReclaim && !link.ble)
            returnPrefs.edit().putString("host", JSONObject()
                .put("id", h.id).put("fp", h.fp).toString()).commit()
    }

    override fun onClosed(host: Host, code: String?) {
        // Features are told on the main thread, while the return and resume decisions below run on
        // the caller's thread.
        main.post { for (f in features) runCatching { f.onClosed() }; changed() }
        // A Bluetooth session is never returned to.
        if (link.ble) { if (returnHost()?.id == host.id) stopReturn() }
        val back = returnHost()?.takeIf { it.id == host.id }
        if (back != null) {
            // These codes mean the close was deliberate or final, so retrying would only repeat
            // it. Any other close only backs the next attempt off.
            if (link.state == "failed" || code in setOf("local", "reclaim", "bad_message",
                    "version_mismatch", "released", "replaced", "bad_token")) stopReturn()
            else {
                returnFailures = (returnFailures + 1).coerceAtMost(5)
                // The wait doubles with each failure and stops growing at the fifth: 1_000 shl 1
                // is 2 s after one failure, 1_000 shl 5 is 32 s from the fifth on.
                returnAfter = System.currentTimeMillis() + (1_000L shl returnFailures)
            }
            return
        }
        // Closes that were asked for, or that the computer refused for a stated reason, are not
        // resumed.
        if (code in setOf("local", "paused", "reclaim", "released", "replaced",
                "bad_token", "busy", "asleep")) return
        if (link.state == "failed") return
        // In the background: reconnect the moment GarnoNia is opened (foreground()).
        if (inBackground()) {
            resumeLater = host
            Log.i("GarnoNia", "dropped in the background: reconnecting when GarnoNia opens")
            return
        }
        // The 30 s window is set by the first drop only. Later drops inside it do not extend it,
        // and it is cleared only by a welcome or an explicit connect.
        if (resumeUntil == 0L) resumeUntil = System.currentTimeMillis() + 30_000
        resumeHost = host
        bg.schedule({ resume() }, 1500, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun stopReturn() {
        // Bumping the generation makes any return connect still in flight fail its gate.
        link.invalidateReturn(); returnGeneration++
        returnAfter = 0L; returnFailures = 0
        returnPrefs.edit().remove("host").commit()
        changed()
    }
    private fun returnHost(): Host? =
        returnPrefs.getString("host", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.let { stored -> store.hosts().firstOrNull { it.os == "mac" && it.id == stored.optString("id") && it.fp == stored.optString("fp") } }
    @Synchronized
    private fun returnTick() {
        val h = returnHost() ?: return
        if (inBackground() || link.connected || link.state == "connecting" || link.pair != null || peer.connected) return
        val now = System.currentTimeMillis()
        if (now < returnAfter) return
        val discovered = discovery.found[h.id]
        // A computer seen on the network counts only once it reports itself as a Mac with rc set;
        // until then the stored address is not dialled either.
        if (discovered != null && (discovered.os != "mac" || !discovered.rc)) return
        // Each attempt claims the next 5 s, so the 3 s ticker cannot dial again while this try is
        // still open; a failure then replaces the wait in onClosed.
        val connectGen = returnGeneration; returnAfter = now + 5_000
        val target = discovered?.let { h.copy(address = it.address, port = it.port) } ?: h
        // Brackets come off so that a bracketed IPv6 literal matches the loopback checks below.
        val address = target.address.lowercase(Locale.ROOT).removeSurrounding("[", "]")
        // Only ordinary network addresses: no loopback, no Bluetooth.
        if (target.port !in 1..65535 || address.isBlank() || address == "localhost" ||
                address == "::1" || address.startsWith("127.") ||
                address.startsWith("::ffff:127.") || address.startsWith("ble:") ||
                address.startsWith("blp:")) return
        // The gate is checked when the connection is made, not now: a stopReturn or a new
        // rememberReturn in between bumps returnGeneration and refuses it. A refusal in the
        // background is marked "paused" rather than "local" so that onClosed keeps the return.
        link.connect(target, reclaim = true, admit = { val current = returnHost()
            val allowed = connectGen == returnGeneration && current?.id == h.id && current?.fp == h.fp
            val backgrounded = allowed && inBackground()
            link.denyCode = if (backgrounded) "paused" else "local"
            allowed && !backgrounded && !peer.connected })
    }

    /** Reconnect after a drop while the resume window lasts, through the
     *  address discovery has for it. */
    private fun resume() {
        val h = resumeHost ?: return
        if (System.currentTimeMillis() > resumeUntil || link.connected
            || link.state == "connecting" || link.pair != null || peer.connected) return
        if (inBackground()) { resumeLater = h; return }
        Log.i("GarnoNia", "resuming the session with ${h.name}")
        // connect() clears resumeUntil, so it is saved and restored to keep the window from the
        // first drop.
        val window = resumeUntil
        val dialed = store.hosts().firstOrNull { it.id == h.id } ?: return
        // Skip the network only when the last try dialled it and discovery
        // has nothing new.
        val moved = discovery.found[h.id]?.let { d ->
            d.address != dialed.address || d.port != dialed.port
        } == true
        // After a failed network try, with no new address from discovery, this try goes straight
        // to Bluetooth or Tailscale.
        connect(dialed, skipNet = triedNet && !moved)
        resumeUntil = window
    }

    /**
     * Declared after the init blocks and start() that use them; start() runs only after
     * construction, once these exist.
     */
    val updates: Updates = Updates(this)
    val net: Netlink = Netlink(this)
    val hub: Hub = Hub(this)
    val share: FolderShare = FolderShare(this)
    val sound: PhoneSound = PhoneSound(this)
    val mirror: PhoneMirror = PhoneMirror(this)
    val shots: Screenshots = Screenshots(this)
    val nowPlaying: NowPlaying = NowPlaying(this)
    val rezume: Rezume = Rezume(this)
    val dev: DevCtl = DevCtl(this)
    val appList: AppList = AppList(this)
    val bank: BankGuard = BankGuard(this)
    val pcMedia: PcMedia = PcMedia(this)
    val peer: Peer = Peer(this)

    /** The modules switched off, read once at start. */
    val modulesAtStart: Set<String> = Modules.off(store)

    /** The features that get session events: those whose modules were on at
     *  start. */
    private val features: List<Feature> = listOf<Feature>(
        net, sync, clip, notifs, files, fclip, info, apps, wake, adb,
        pointer, input, drive, screen, macSound, shortcuts, kvm, remote,
        hub, share, sound, mirror, shots, nowPlaying, rezume, dev, pcMedia, deck,
    ).filter { when (it) {
        clip, fclip -> moduleOn("clipboard")
        notifs      -> moduleOn("notifications")
        rezume      -> moduleOn("rezume")
        remote      -> moduleOn("remote")
        pcMedia,
        nowPlaying  -> moduleOn("media")
        sound, macSound -> moduleOn("sound")
        hub         -> listOf("calls", "messages", "photos", "fileaccess").any(::moduleOn)
        deck        -> moduleOn("deck")
        else        -> true
    } }

    companion object {
        @Volatile
        private var instance: Core? = null

        /**
         * Double-checked under the lock, so only one Core is ever built. start() runs in the same
         * block before another caller can see the instance.
         */
        fun get(ctx: Context): Core = instance ?: synchronized(this) {
            // The application context is held, so the singleton never keeps an activity alive.
            instance ?: Core(ctx.applicationContext).also { instance = it; it.start() }
        }

        /** Start again after an exit. */
        fun wake(ctx: Context): Core {
            val c = get(ctx)
            // Leave the exited state.
            c.store.setFlag("exited", false)
            c.start()
            return c
        }
    }
}
