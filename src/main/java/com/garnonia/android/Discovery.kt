package com.garnonia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Milliseconds.
 */
private const val BEACON_SCREEN_OFF_MS = 5000L
/**
 * Also milliseconds, 5 s.
 */
private const val STUCK_MS = 5000L

/**
 * Finds hosts on the local network over UDP beacons and probes, and holds the list of what was found.
 *
 * Two classes see the packets: PEERS ("android"/"ios" beacons tagged "ap":1, only kept while the
 * phone bridge is on) and HOSTS (every beacon/invite except the two peer types).
 * While the bridge is on, our own beacon is tagged "ap":1 too.
 */
class Discovery(
    private val ctx: Context,
    /** Our own hello (must hold "id"). Read at send time, so a rename shows up on the next beacon. */
    private val self: () -> JSONObject,
    /** Something in the state changed (the lists, or the error text); the UI re-reads the Discovery object. */
    private val onChange: () -> Unit,
    /** An invite from a host. */
    private val onInvite: (Found) -> Unit
) {
    @Volatile
    private var running = false
    // Counts starts, so that the threads of an earlier start end even when a new start sets running
    // again before they look.
    @Volatile
    private var runs = 0
    @Volatile
    private var sock: DatagramSocket? = null
    private var lock: WifiManager.MulticastLock? = null

    /** Called for every host beacon or invite heard. */
    @Volatile
    var onHost: ((Found) -> Unit)? = null

    /** A "peer.*" message from another phone, while the bridge is on. */
    @Volatile
    var onPeerAsk: ((Found, JSONObject) -> Unit)? = null

    /** Is the phone's own bridge running? */
    @Volatile
    var peerOn = false

    /** The bridge port put in the beacon as "phost"; 0 = not advertised. */
    @Volatile
    var peerPort = 0

    /** The last listening error, empty while the socket is fine. */
    @Volatile
    var error = ""

    val found = ConcurrentHashMap<String, Found>()
    
    /** Every PEER: android/ios beacons heard. Filled only while the bridge is on. */
    val phones = ConcurrentHashMap<String, Found>()

    @Volatile
    private var worker = Worker()

    /** Hosts found, invited ones first, then by name. */
    fun list(): List<Found> = found.values.sortedWith(
        compareByDescending<Found> { it.invited }.thenBy { it.name }
    )

    /** The beacon we send; with the bridge on it carries "ap":1 and the bridge port. */
    private fun beaconMsg(): JSONObject {
        // Whatever fields self() returns are kept, and "t", "v", "os", "role", "port" and "fp"
        // overwrite them.
        val m = self().put("t", "beacon").put("v", 1).put("os", "android")
            .put("role", "guest").put("port", 47800).put("fp", "")
        if (peerOn) {
            m.put("ap", 1)
            // "phost" is left out unless a bridge port is set, so a receiver reads it as 0.
            if (peerPort > 0) m.put("phost", peerPort)
        }
        return m
    }

    @Volatile
    private var screenOn = true
    private var screenWatch: BroadcastReceiver? = null

    /** Runs a packet's handling on the worker; a worker stuck for over 5 s is dropped for a new one. */
    private fun dispatch(block: () -> Unit) {
        val w = worker
        val since = w.busySince
        // busySince is set when a job starts and cleared in finally, so a non-zero value older
        // than 5 s means one handler has run that long; the check only runs when the next packet
        // arrives.
        if (since != 0L && System.currentTimeMillis() - since > STUCK_MS) {
            val trace = w.thread?.stackTrace?.joinToString("\n  at ") ?: "?"
            Log.w(
                "GarnoNia",
                "discovery: a packet's handling is stuck (${System.currentTimeMillis() - since} ms), going on without it:\n  at $trace"
            )
            // shutdownNow only interrupts the stuck thread; a handler that ignores interrupts
            // keeps running, but later packets go to the new worker instead of queueing behind it.
            w.exec.shutdownNow()
            worker = Worker()
        }
        // Re-read after a possible swap so the job is queued on the worker that replaced the stuck
        // one.
        val cur = worker
        cur.exec.execute {
            // Written from inside the job, so time a job spends waiting in the queue never counts
            // towards the 5 s limit.
            cur.busySince = System.currentTimeMillis()
            try {
                block()
            } catch (e: Exception) {
                Log.w("GarnoNia", "discovery: ${e.message}")
            } finally {
                cur.busySince = 0L
            }
        }
    }

    fun start() {
        // A second start() before stop() does nothing.
        if (running) return
        running = true
        val run = ++runs
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        lock = wm.createMulticastLock("garnonia").apply { setReferenceCounted(false) }
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as screen on, so the multicast lock is still held.
        screen(pm?.isInteractive != false)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                screen(i.action == Intent.ACTION_SCREEN_ON)
                // Announce ourselves right away when the screen comes back on.
                if (screenOn) thread(isDaemon = true, name = "td-wake") { beacon(); probe() }
            }
        }
        ctx.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
        screenWatch = receiver
        thread(isDaemon = true, name = "td-discovery") { receiveLoop(run) }
        thread(isDaemon = true, name = "td-beacon") {
            while (running && run == runs) {
                beacon()
                prune()
                // With the screen off, beacons slow from every 2 s to every 5 s; the 10 s prune
                // window still covers two missed 5 s cycles.
                Thread.sleep(if (screenOn) 2000L else BEACON_SCREEN_OFF_MS)
            }
        }
    }

    fun stop() {
        running = false
        // Unregistering a receiver that is already gone throws, so it is wrapped.
        screenWatch?.let { runCatching { ctx.unregisterReceiver(it) } }
        screenWatch = null
        sock?.close()
        sock = null
        runCatching { lock?.release() }
    }

    /** Holds the multicast lock only while the screen is on. */
    private fun screen(on: Boolean) {
        synchronized(this) {
            screenOn = on
            // Under the lock so a screen broadcast and startup cannot interleave acquire and
            // release; the lock is not reference counted, so one release undoes any number of
            // acquires.
            runCatching { if (on) lock?.acquire() else lock?.release() }
        }
    }

    /** Sends a message to one address on the discovery port. */
    fun sendTo(m: JSONObject, address: String) {
        send(m, address)
    }

    /** Asks who is there: to one address, or to every broadcast target. */
    public fun probe(address: String? = null) {
        val m = JSONObject().put("t", "probe").put("v", 1).put("id", self().getString("id"))
        if (address != null) send(m, address) else targets().forEach { send(m, it) }
    }

    /** One beacon to every broadcast target. */
    public fun beacon() {
        val m = beaconMsg()
        targets().forEach { send(m, it) }
    }

    /** Drops the invited mark of a host. */
    fun clearInvite(id: String) {
        found[id]?.let {
            if (it.invited) {
                found[id] = it.copy(invited = false)
                onChange()
            }
        }
    }

    /** The general broadcast address plus the broadcast address of every up IPv4 interface. */
    private fun targets(): Set<String> {
        val set = mutableSetOf("255.255.255.255")
        try {
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { ni ->
                if (ni.isUp && !ni.isLoopback) ni.interfaceAddresses.forEach { ia ->
                    val b = ia.broadcast
                    // Only IPv4 addresses carry a broadcast address; every failure while listing
                    // interfaces leaves just 255.255.255.255.
                    if (ia.address is Inet4Address && b != null) set.add(b.hostAddress!!)
                }
            }
        } catch (e: Throwable) {}
        return set
    }


    private fun send(m: JSONObject, address: String, port: Int = 47801) {
        // Sends are dropped silently until the receive loop has bound the socket, and after
        // stop().
        val lsock = sock ?: return
        runCatching {
            val bytes = m.toString().toByteArray(Charsets.UTF_8)
            lsock.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(address), port))
        }
    }

    /** Listens for packets until stopped; when the socket fails, reports it, waits 5 s and reopens. */
    private fun receiveLoop(run: Int) {
        while (running && run == runs) {
            try {
                // Created unbound so SO_REUSEADDR can be set before bind; other sockets on the
                // device can then share port 47801.
                val ls = DatagramSocket(null)
                ls.reuseAddress = true; ls.broadcast = true
                try { ls.bind(InetSocketAddress(47801)) } catch (e: Exception) { ls.close(); throw e }
                // send() uses this socket, so nothing goes out until the bind succeeds.
                sock = ls
                error = ""; onChange()
                beacon(); probe()   // announce at once instead of waiting for the next beacon cycle
                // The buffer is reused for every packet; the text is copied out before dispatch,
                // so the next receive cannot overwrite what a handler reads.
                val buf = ByteArray(4096)
                while (running && run == runs) {
                    val pkt = DatagramPacket(buf, 4096)
                    // Blocks until a packet arrives; stop() closes the socket, which throws here
                    // and ends the loop through the not-running branch.
                    ls.receive(pkt)
                    val text = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    // A packet with no readable source address is skipped.
                    val srcIp = pkt.address.hostAddress ?: continue
                    val srcPort = pkt.port
                    dispatch { handle(text, srcIp, srcPort) }
                }
            } catch (e: Exception) {
                if (running && run == runs) {
                    error = "Can’t listen (${e.message})"
                    Log.w("GarnoNia", "discovery: ${e.message}")
                    runCatching { sock?.close() }
                    onChange()
                    // Waits before rebinding so a port that stays busy is not retried in a tight
                    // loop.
                    Thread.sleep(5000)
                } else {
                    break
                }
            }
        }
    }

    private fun handle(text: String, src: String, srcPort: Int) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        val myId = self().getString("id")
        // A missing "v" reads as 0, so unversioned packets are dropped too.
        if (m.optInt("v") != 1) return
        val id = m.optString("id")
        // Drops our own broadcasts echoed back to us and packets with no sender id.
        if (id.isEmpty() || id == myId) return
        val t = m.optString("t")

        // A probe is answered with our beacon, straight back to the sender.
        if (t == "probe") { send(beaconMsg(), src, srcPort); return }
        
        if (t.startsWith("peer.")) {
            if (!peerOn) return
            val pre = phones[id]
            // A known phone keeps its stored entry with only the address updated; an unknown one
            // gets a placeholder with port 0, and neither is stored in phones here.
            val e = pre?.copy(address = src) ?: Found(
                id, m.optString("name").take(100).ifEmpty { "Phone" }, "android", src, 0, "",
                System.currentTimeMillis(), false
            )
            onPeerAsk?.invoke(e, m)
            return
        }

        if (t != "beacon" && t != "invite") return
        val os = m.optString("os", "mac")
        if (os == "android" || os == "ios") {
            // another phone nearby: remember it only if its bridge is on too and ours is as well.
            if (t != "beacon" || m.optInt("ap") != 1 || !peerOn) return
            val phid = m.getString("id")
            val ppre = phones[phid]
            val pe = Found(phid, m.optString("name").take(100).ifEmpty { "Phone" }, os,
                src, m.optInt("phost", 0).takeIf { it in 1..65535 } ?: 0, "", System.currentTimeMillis(), false)
            phones[phid] = pe
            // Only a change that shows in the phone list triggers onChange; a repeat beacon that
            // just refreshes lastSeen does not.
            if (ppre == null || ppre.name != pe.name || ppre.address != pe.address || ppre.port != pe.port)
                onChange()
            return   // a phone beacon never goes in the host list
        }
        // A beacon missing "role" counts as a host; an invite is accepted whatever its role.
        if (t == "beacon" && m.optString("role", "host") != "host") return

        val mid = m.getString("id")
        val pre = found[mid]
        
        // A missing, zero or out-of-range port (e.g. 70000) falls back to 47800.
        val port = m.optInt("port", 47800).takeIf { it in 1..65535 } ?: 47800
        val e = Found(
            mid,
            m.optString("name").take(100).ifEmpty { when (os) { "mac" -> "Mac"; "linux" -> "Linux"; else -> "PC" } },
            os, src, port, Proto.normFingerprint(m.optString("fp")),
            System.currentTimeMillis(), (pre?.invited == true) || t == "invite",
            m.optInt("rc") == 1
        )
        found[mid] = e
        // A throwing onHost listener is swallowed so the invite callback and onChange below still
        // run.
        runCatching { onHost?.invoke(e) }
        if (t == "invite") onInvite(e)
        // Only notify when something the list shows changed, not on every refresh of the last-seen time.
        if (pre == null || pre.name != e.name || pre.address != e.address || pre.invited != e.invited
            || pre.rc != e.rc)
            onChange()
    }

    /** Forgets hosts and phones not heard from for 10 s. */
    private fun prune() {
        val now = System.currentTimeMillis()
        var changed = false
        for ((k, v) in found) {
            // Removing during iteration is allowed on ConcurrentHashMap. With beacons every 2 s, a
            // host that misses about five in a row is dropped.
            if (now - v.lastSeen > 10_000) { found.remove(k); changed = true }
        }
        for ((k, v) in phones) {
            if (now - v.lastSeen > 10_000) { phones.remove(k); changed = true }
        }
        if (changed) onChange()
    }

    /** A single daemon thread for packet handling, with the start time of the job running on it. */
    private class Worker {
        @Volatile
        var busySince = 0L

        @Volatile
        var thread: Thread? = null

        val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "td-discovery-work").also {
                it.isDaemon = true
                // The factory runs when the executor creates its single thread, which records it
                // for the stack trace logged when a job is stuck.
                thread = it
            }
        }
    }
}
