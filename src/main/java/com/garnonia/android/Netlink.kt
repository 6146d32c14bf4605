package com.garnonia.android

import android.util.Log
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

// Brings up a direct Wi-Fi link (a group hosted by the phone or a network hosted by the
// computer) while the session runs over Bluetooth and files need more bandwidth, holds file
// traffic until that link is up, and takes it down again once no side needs it.
class Netlink(core: Core) : Feature(core) {
    companion object {
        const val LINGER_MS = 15_000L
        const val FILES_IDLE_MS = 20_000L
        val GROUP_NETS =
            listOf("192.168.49.", "10.42.", "192.168.137.", "192.168.43.", "172.20.10.")
        val HOLD = setOf("file.offer", "drag.start")
    }

    val direct = Direct(core.ctx)

    @Volatile var state: String = "idle"; private set
    @Volatile var error: String = ""; private set

    // Set while the computer asks for the phone's hotspot.
    @Volatile var hotspotAsked: Boolean = false; private set

    private val needs = HashMap<String, Long>() // why -> idle give-up (0 = never)
    private val lastUse = HashMap<String, Long>()
    private val peerNeeds = HashSet<String>()
    private var peerCaps: JSONObject? = null // this session only
    private val held = ArrayList<JSONObject>()
    private var ticker: ScheduledFuture<*>? = null
    private var linger: ScheduledFuture<*>? = null
    private var deadline: ScheduledFuture<*>? = null
    private var ssid = ""
    private var pass = ""
    @Volatile private var swapped = false // once per session

    private val onBle get() = core.link.connected && core.link.ble
    private fun hostOs() = core.host?.os ?: "mac"

    override fun onWelcome(host: Host) {
        synchronized(this) {
            peerCaps = null
            swapped = false
            // One ticker per connection. onClosed cancels it, and the null check keeps a repeated
            // welcome from starting a second one.
            if (ticker == null)ticker = core.bg.scheduleWithFixedDelay({ tick() }, 1, 1, TimeUnit.SECONDS)
        }
        if (!onBle) return
        core.link.send(msg("net.caps", "host" to direct.can(), "join" to direct.can(), "hotspot" to true))
    }

    override fun onClosed() {
        synchronized(this) {
            ticker?.cancel(false); ticker = null
            // A new session must send net.caps again before any plan is made.
            needs.clear(); peerNeeds.clear(); peerCaps = null
            linger?.cancel(false)
            deadline?.cancel(false)
            flushLocked()
        }
        hotspotAsked = false
        Notify.cancelHotspot(core.ctx)
        down(); set("idle", "")
    }

    // Where files would go right now.
    val via: String get() {
        if (core.link.wired) return "USB"
        if (core.link.ble) return "Bluetooth"
        // The check counts as in the group only when the host address falls in one of the usual
        // group or hotspot subnets.
        val inGroup = state in setOf("hosting", "joined") && GROUP_NETS.any { core.host?.address?.startsWith(it) == true }
        if (!inGroup) return "Wi-Fi"
        val cap = if (hotspotAsked) "Hotspot" else "Wi-Fi Direct"
        // The label says "Temporary" when neither side holds a "user" need and no hotspot was
        // asked for, since the link will be given back on its own.
        val temporary = synchronized(this) { !needs.containsKey("user") && !peerNeeds.contains("user") } && !hotspotAsked
        return if (temporary) "Temporary $cap" else cap
    }

    val linked: Boolean get() = state in setOf("hosting", "joining", "joined")

    // Gives the network up on both sides; the radio work runs in the background.
    fun drop() {
        // "all" makes the peer drop every need, not just one reason.
        core.link.send(msg("net.release", "why" to "", "all" to true))
        core.bg.execute { dropped() }
    }

    private fun dropped() {
        synchronized(this) {
            needs.clear(); peerNeeds.clear()
            linger?.cancel(false)
            flushLocked()
        }
        down(); set("idle", "")
    }

    override fun onMessage(t: String, m: JSONObject): Boolean {
        when (t) {
            "net.caps" -> synchronized(this) { peerCaps = m }
            "net.need" -> {
                synchronized(this) {
                    // Limited to 20 characters, so a peer can't put long keys into peerNeeds.
                    val why = m.optString("why", "files").take(20)
                    peerNeeds.add(why)
                    linger?.cancel(false)
                }
                // A keep-alive need changes nothing while the network is already up.
                if (m.optBoolean("keep") && linked) return true
                when {
                    // The network is already up with this side as host, so the peer only needs the
                    // credentials again.
                    state == "hosting" || state == "joined" && iHost() -> sendJoin()
                    plan() == "me" -> core.bg.execute { startHost() }
                    else -> core.link.send(msg("net.join", "error" to "can\u2019t host"))
                }
            }
            "net.release" -> {
                if (m.optBoolean("all")) {
                    dropped()
                    return true
                }
                synchronized(this) { peerNeeds.remove(m.optString("why")) }
                maybeDown()
            }
            "net.join" -> {
                val peerSsid = m.optString("ssid")
                // The lengths are capped at 32 and 63, the WPA limits for an SSID and a
                // passphrase.
                if (peerSsid.isNotEmpty() && !m.has("error")) core.bg.execute { join(peerSsid.take(32), m.optString("pass").take(63)) }
                else fail(tr("{name} can\u2019t host Wi-Fi", "name" to (core.host?.name ?: tr("The computer"))))
            }
            "net.hotspot" -> {
                hotspotAsked = m.optBoolean("on")
                if (hotspotAsked) Notify.hotspot(core.ctx, core.host?.name ?: tr("The computer"))
                else Notify.cancelHotspot(core.ctx)
                core.changed()
            }
            "net.joined" -> {
                if (!m.optBoolean("ok")) {
                    val why = m.optString("error").ifEmpty { tr("The computer couldn\u2019t join") }
                    fail(why.take(200))
                }
            }
            "file.chunk" -> { touch("files"); return false }
            else -> return false
        }
        return true
    }

    // Parks file traffic sent over Bluetooth while the faster network comes up. Only when
    // the peer's capabilities allow a plan; everything else passes through untouched.
    fun holdOut(m: JSONObject): Boolean {
        val t = m.optString("t")
        if (t == "file.chunk") touch("files")
        synchronized(this) {
            // Once anything is held, every later "file." message is held too, so chunks can't
            // overtake the offer still waiting in the queue.
            val ours = t in HOLD || held.isNotEmpty() && t.startsWith("file.")
            if (!ours) return false
            // Without Bluetooth or a workable plan, no faster link can form, so the message goes
            // out at once instead of being parked.
            if (!onBle || plan() == null) return false
            held.add(m)
            // Only the first parked message asks for the network. Later ones just queue behind it,
            // so one offer with many chunks makes one need("files") call.
            if (held.size > 1) return true
        }
        armDeadline()
        need("files", FILES_IDLE_MS)
        return true
    }

    // Until release(why); a positive idleMs gives the network back after that much silence.
    fun need(why: String, idleMs: Long = 0) {
        if (!onBle) return
        val first: Boolean
        synchronized(this) {
            first = !needs.containsKey(why)
            needs[why] = idleMs
            lastUse[why] = System.currentTimeMillis()
            linger?.cancel(false)
        }
        // A repeated need while the network is up only refreshes its timestamp. A new reason, or
        // any need after idle or failed, starts it again.
        if (first || state == "idle" || state == "failed") core.bg.execute { ensure(why) }
    }

    fun wanted(why: String): Boolean = synchronized(this) { needs.containsKey(why) }

    fun release(why: String) {
        // An unknown reason returns quietly, so the peer is not sent a release it never saw a need
        // for.
        synchronized(this) { if (needs.remove(why) == null) return }
        core.link.send(msg("net.release", "why" to why))
        maybeDown()
    }

    fun touch(why: String) { synchronized(this) { if (needs.containsKey(why)) lastUse[why] = System.currentTimeMillis() } }

    // Who hosts: the only side able to; when both can, the computer does; null when neither can.
    private fun plan(): String? {
        val pc = peerCaps ?: return null
        val can = direct.can()
        val iCanHost = can && pc.optBoolean("join")
        val peerCanHost = pc.optBoolean("host") && can
        return when {
            iCanHost && !peerCanHost -> "me"
            peerCanHost && !iCanHost -> "peer"
            !peerCanHost && !iCanHost -> null
            else -> if (hostOs() == "win") "peer" else "peer"
        }
    }

    private fun iHost() = plan() == "me"

    private fun ensure(why: String) {
        if (state in setOf("asking", "hosting", "joining", "joined")) return
        // When discovery already has an entry for this host, no direct link is brought up.
        if (core.host?.let { core.discovery.found[it.id] } != null) return
        val p = plan()
        if (p == null) { fail(tr("Neither side can host Wi-Fi")); return }
        error = ""
        if (p == "me") startHost()
        else {
            set("asking", "")
            armDeadline()
            core.link.send(msg("net.need", "why" to why))
        }
    }

    private fun startHost() {
        // Wi-Fi Direct group names begin with "DIRECT-". Three random hex units follow so each
        // session gets a fresh name and password.
        ssid = "DIRECT-TD-" + Proto.randomHex(3)
        pass = Proto.randomHex(10)
        set("hosting", "")
        armDeadline()
        try {
            // The flag is true only when the peer explicitly reports band5 as false. A missing key
            // counts as true.
            val band2 = synchronized(this) { peerCaps?.optBoolean("band5", true) == false }
            direct.host(ssid, pass, core.host?.name ?: "The computer", band2)
        } catch (e: Exception) {
            core.link.send(msg("net.join", "error" to (e.message ?: "failed")))
            fail(tr("Couldn\u2019t start Wi-Fi Direct: {error}", "error" to e.message)); return
        }
        if (state == "hosting") sendJoin()
    }

    private fun sendJoin() = core.link.send(msg("net.join", "ssid" to ssid, "pass" to pass))

    private fun join(ssid: String, pass: String) {
        this.ssid = ssid
        set("joining", "")
        armDeadline()
        try { direct.join(ssid, pass, core.host?.name ?: "The computer") }
        catch (e: Exception) {
            // The roles swap at most once per session, and only if this side can host and the peer
            // said it can join. The peer is told "retry" so it can expect an offer instead.
            if (!swapped && direct.can() && synchronized(this) { peerCaps?.optBoolean("join") == true }) {
                swapped = true
                Log.i("GarnoNia", "netlink: couldn\u2019t join $ssid (${e.message}): hosting here")
                core.link.send(msg("net.joined", "ok" to false, "error" to (e.message ?: "failed"), "retry" to true))
                // The pause gives the computer time to react to the retry. If the state moved on
                // meanwhile, for example failed or dropped, this side doesn't start hosting.
                Thread.sleep(2000)
                if (state != "joining") return
                startHost()
                return
            }
            core.link.send(msg("net.joined", "ok" to false, "error" to (e.message ?: "failed")))
            fail(tr("Couldn\u2019t join {network}: {error}", "network" to ssid, "error" to e.message)); return
        }
        core.link.send(msg("net.joined", "ok" to true))
        set("joined", "")
    }

    // The network that never formed must not queue messages forever.
    private fun armDeadline() {
        deadline?.cancel(false)
        // After 60 s without a working network, fail() flushes what was held over Bluetooth.
        deadline = core.bg.schedule({
            if (onBle && (state != "idle" || synchronized(this) { held.isNotEmpty() })) fail("Wi-Fi didn\u2019t start in time")
        }, 60, TimeUnit.SECONDS)
    }

    private fun fail(why: String) {
        Log.i("GarnoNia", "netlink: $why")
        // Needs are cleared so maybeDown and tick see nothing left to keep.
        synchronized(this) { needs.clear() }
        down()
        set("failed", why)
        flush() // out in Bluetooth rather than never
    }

    private fun maybeDown() {
        synchronized(this) {
            if (needs.isNotEmpty() || peerNeeds.isNotEmpty()) return
            // No side needs the network any more, so nothing held waits for it: it goes out over the
            // link there is.
            flushLocked()
            // The linger is armed only when the network is actually up.
            if (state == "idle" || state == "failed") return
            linger?.cancel(false)
            linger = core.bg.schedule({
                synchronized(this) {
                    // A need may arrive during the 15 s wait, so the check is repeated before
                    // tearing down.
                    if (needs.isNotEmpty() || peerNeeds.isNotEmpty()) return@schedule
                }
                down()
                set("idle", "")
            }, LINGER_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun down() {
        deadline?.cancel(false)
        if (state in setOf("hosting", "joining", "joined")) {
            core.bg.execute { direct.stop() }
        }
        // An empty ssid lets sendJoin never offer a torn-down network's name.
        ssid = ""
    }

    private fun flush() { synchronized(this) { flushLocked() } }

    private fun flushLocked() {
        val out = ArrayList(held); held.clear()
        for (m in out) core.link.send(m)
    }

    // Every second: once the link is connected but no longer over Bluetooth, send what was
    // held; and release needs that have been idle longer than their limit.
    private fun tick() {
        if (held.isNotEmpty() && !onBle && core.link.connected) {
            deadline?.cancel(false)
            flush()
        }
        val now = System.currentTimeMillis()
        val stale = synchronized(this) {
            // An idle limit of 0 never expires, and a reason with no recorded use counts as just
            // used. For example, with a limit of 20000 ms and a last use 21 s ago, the reason is
            // released.
            needs.filter { (why, idle) -> idle > 0 && now - (lastUse[why] ?: now) > idle }.keys.toList()
        }
        for (why in stale) release(why)
    }

    private fun set(to: String, err: String) {
        state = to
        error = err
        core.changed()
    }
}
