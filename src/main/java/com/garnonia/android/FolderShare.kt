package com.garnonia.android

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import java.net.InetAddress
import org.json.JSONObject

// FolderShare — shares a folder on the phone with the paired computer through a local
// HTTPS WebDAV server (Dav), and keeps track of the folder the computer shares back (Pc).
//
// The server only runs while sharing is allowed and switched on and the link is up over
// USB or Wi-Fi; over Bluetooth the computer is only told it could open the share over Wi-Fi.
class FolderShare(core: Core) : Feature(core) {

    // ── state ────────────────────────────────────────────────────────────────

    private var secret: String = Proto.randomHex(16)   // URL gate token — rotated when a new folder is chosen

    @Volatile private var dav: Dav? = null
    private var lastLink = ""
    /** The folder being served: chosen in Settings, defaulting to a GarnoNia folder at the
     *  root of primary storage. */
    val folder: File
        get() = core.store.prefsString("shareFolder", "").let { if (it.isEmpty()) File(Environment.getExternalStorageDirectory(), "GarnoNia") else File(it) }

    /** Human path for status lines: "Phone storage/TV shows" beats a raw storage path. */
    fun shown(f: File = folder): String = f.path.replace(Environment.getExternalStorageDirectory().path, tr("Phone storage"))

    val on: Boolean get() = core.store.flag("shareOn", false)

    /** Same gate as FsBrowse. */
    val allowed: Boolean get() = FsBrowse.allowed()

    /** The user switch: serve this folder to the paired computer. */
    fun setOn(v: Boolean) {
        core.store.setFlag("shareOn", v)
        // sync() may block starting the server, so it runs on the background executor.
        core.bg.execute { sync() }
        core.changed()
    }

    val serving: Boolean get() = dav != null

    /** Open the computer's share over Wi-Fi: asks the network for the link for up to
     *  10 minutes and opens the share once the computer offers one. Empty error is success. */
    @Volatile var opening: Boolean = false
        private set
    @Volatile var error: String = ""
        private set
    fun openOverWifi() { opening = true; core.net.need("folder", FOLDER_IDLE_MS); core.changed() }

    // ── the computer's own shared folder ("share.host") ──

    data class Pc(val host: String, val port: Int, val token: String, val name: String, val fp: String)
    @Volatile private var pcValue: Pc? = null
    @Volatile private var pcServeValue = false
    val pc: Pc? get() = pcValue
    val pcServe: Boolean get() = pcServeValue

    /** The computer offers a folder of its own: remember it so "Open share" can reach it.
     *  127.0.0.1 over a wired link; the host's address otherwise. */
    override fun onMessage(t: String, m: JSONObject): Boolean {
        if (t != "share.host") return false
        // The "serve" value falls back to "on" when the message has no "serve" field.
        pcServeValue = m.optBoolean("serve", m.optBoolean("on"))
        val port = m.optInt("port")
        val token = str(m, "token", 64)
        val h = core.link.host
        val via = if (core.link.wired) "127.0.0.1" else h?.address ?: ""
        // A usable share needs "on", a port in 1..65535, a 16 to 64 character lowercase hex token
        // and a non-Bluetooth link with a known host; anything else clears it.
        val p = if (m.optBoolean("on") && port in 1..65535 && token.matches(Regex("[a-f0-9]{16,64}"))
                  && via.isNotEmpty() && h != null && !core.link.ble)
                    Pc(via, port, token, str(m, "name", 80).ifEmpty { "Computer" }, h.fp)
                else null
        setPc(p)
        return true
    }

    private fun setPc(p: Pc?) {
        // Repeated identical offers return here, so no roots notification or open happens and
        // "Open share" isn't fired twice.
        if (p == pc) return
        pcValue = p
        // Cleared before opening, so a second matching offer can't open the share again.
        if (p != null && opening) { opening = false; openPcShare(core.ctx) }   // "Open share" was waiting for it
        // Makes the document picker re-read PcShareProvider's roots, so the computer's folder
        // shows up or disappears there.
        runCatching { core.ctx.contentResolver.notifyChange(DocumentsContract.buildRootsUri(PcShareProvider.authority(core.ctx)), null) }
        core.changed()
    }

    override fun onClosed() {
        // lastLink is reset so the next link triggers a full sync even if its key matches the old
        // one.
        lastLink = ""; opening = false; core.bg.execute { stopDav() }; setPc(null)
    }

    override fun onWelcome(host: Host) {
        lastLink = ""
        pcServeValue = false
        setPc(null)
        linkChanged()
    }

    fun linkChanged() {
        // Any change in connection, transport, wiring or host address resyncs; the same state
        // twice returns early.
        val key = "${core.link.connected}|${core.link.ble}|${core.link.wired}|${core.link.host?.address}"
        if (key == lastLink) return
        lastLink = key
        if (core.link.ble) setPc(null)   // no computer share over Bluetooth
        core.bg.execute { sync() }
    }

    /** Bring the local server in line with the switch and the link. Called off the main
     *  thread. The server runs exactly while sharing is allowed + on AND the link is up over
     *  USB/LAN; over Bluetooth it is stopped and the computer is told to open it over Wi-Fi. */
    @Synchronized
    fun sync() {
        // Cleared on every pass, so an earlier start failure disappears once the switch or link no
        // longer asks for the server.
        error = ""
        if (core.link.connected && !core.link.ble && on && allowed) {
            runCatching {
                val f = folder
                if (!f.isDirectory && !f.mkdirs()) throw Exception("can’t make ${shown(f)}")
                // The server is built once and reused; a running Dav keeps its folder and secret
                // until stopDav() clears it, which is why choose() stops it first.
                val d = dav ?: Dav(f, secret, volumeName(f), ShareKey.ssl(), ::fromComputer)
                    .also { it.start(); dav = it }
                core.send(msg("share.offer", "on" to true, "port" to d.port, "secret" to secret, "name" to volumeName(f), "cert" to ShareKey.cert()))
            }.onFailure {
                Log.w("GarnoNia", "share: $it")
                error = it.message ?: "didn’t start"
                stopDav()
                core.send(msg("share.offer", "on" to false))
            }
        } else {
            stopDav()
            // Only when sharing would otherwise run is the computer told it could open the share
            // over Wi-Fi.
            val bleDrop = core.link.connected && core.link.ble && on && allowed
            if (core.link.connected) {   // tell the computer: off (or: open over Wi-Fi to use it)
                core.send(
                    if (bleDrop) msg("share.offer", "on" to false, "wifi" to true, "name" to volumeName(folder))
                    else msg("share.offer", "on" to false)
                )
            }
        }
        core.changed()
    }

    /** Whether a connection to the server comes from the paired computer: loopback over a
     *  wired link, the host's address otherwise; never over Bluetooth. */
    internal fun fromComputer(a: InetAddress): Boolean {
        if (!core.link.connected || core.link.ble) return false
        // Over a wired link the computer arrives via port forwarding on loopback, so the host's
        // LAN address doesn't count.
        if (core.link.wired) return a.isLoopbackAddress   // wired: the computer comes in over loopback
        val addr = core.link.host?.address ?: return false
        // An unresolvable address refuses the connection instead of throwing.
        return runCatching { InetAddress.getByName(addr) == a }.getOrDefault(false)
    }

    private fun volumeName(f: File): String =
        f.name.replace(Regex("[/:\\\\\"<>|?*%#]"), " ").replace(Regex("\\s+"), " ").trim().take(60).ifEmpty { "Phone" }

    @Synchronized
    private fun stopDav() { dav?.stop(); dav = null }

    /** Whether the computer should serve its own folder to the phone; tells the computer.
     *  Turning it off also drops a pending open and releases the network. */
    fun setPcServe(v: Boolean) {
        pcServeValue = v
        // A pending "Open share" would otherwise keep the network wanted for up to FOLDER_IDLE_MS.
        if (!v) { opening = false; core.net.release("folder") }
        core.send(msg("share.set", "serve" to v))
        core.changed()
    }

    // ── settings ─────────────────────────────────────────────────────────────

    /** Keep the picked folder (SAF tree -> storage path) and restart the server to serve it. */
    fun choose(tree: Uri) {
        val id = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull() ?: return
        // A tree id looks like "primary:Movies/TV"; an id with no colon gives an empty relative
        // path, so the volume root is served.
        val vol = id.substringBefore(':'); val rel = id.substringAfter(':', "")
        val root = if (vol == "primary") Environment.getExternalStorageDirectory() else File("/storage/$vol")
        val f = if (rel.isEmpty()) root else File(root, rel)
        core.store.setPrefsString("shareFolder", f.path)
        core.bg.execute {
            // Stop and rotate under the same lock as sync() and stopDav(), so a concurrent sync
            // can't pick up the old server or serve under the old token.
            synchronized(this) { stopDav(); secret = Proto.randomHex(16) }   // new folder -> new URL
            sync()
        }
        core.changed()
    }
}

/** How long "Open share" keeps the network link wanted: 10 minutes. */
internal const val FOLDER_IDLE_MS = 600_000L
