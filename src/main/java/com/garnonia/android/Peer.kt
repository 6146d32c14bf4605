package com.garnonia.android

import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.cert.CertificateException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone to phone. Every phone hosts itself on PeerServer: another phone comes in once the user
 * here allows it (comparing a code while the two have no pin yet), then asks for messages, photos
 * and files, answered by the Hub as for a computer, and for the screen (PeerScreen). As the guest
 * this phone dials a phone Discovery found, over a WebSocket pinned to that phone's certificate
 * the way Link pins a computer's. Either side sends files and clipboard text to the other.
 */
class Peer(val core: Core) : PeerServer.Handler {
    private val server = PeerServer(this)
    private val main = Handler(Looper.getMainLooper())

    /** A phone asking to come in. [code] is set once it revealed its nonce; [known] = it has our pin. */
    class Ask(val ws: PeerServer.Ws, val name: String, val hello: JSONObject) {
        val known get() = hello.optBoolean("known")
        @Volatile var code = ""
    }
    @Volatile var asking: Ask? = null; private set
    /** The phone let in here (host side). */
    @Volatile private var guest: PeerServer.Ws? = null
    val hosting get() = guest != null
    /** The socket to the phone browsed from here (guest side). */
    @Volatile private var ws: WebSocket? = null
    /** Guest side: "", "connecting", "code" (waiting for the other phone's answer), "connected". */
    @Volatile var state = ""; private set
    /** The code to compare, empty when the other phone is pinned already. */
    @Volatile var code = ""; private set
    @Volatile var error = ""; private set
    @Volatile var peerName = ""; private set
    @Volatile private var caps = JSONArray()
    @Volatile private var to: Found? = null
    @Volatile private var pinned = false
    private var nonce = ""
    @Volatile private var seenFp = ""
    /** The other phone's server (https base), its pinned client and the token it expects. */
    @Volatile private var other: Triple<String, OkHttpClient, String>? = null
    /** What the other phone shows to use our server. */
    private val token = Proto.randomHex(16)
    private val myFp by lazy { hex(Proto.sha256(Base64.decode(ShareKey.cert(), Base64.NO_WRAP))) }
    private val asks = ArrayList<Pair<JSONObject, (JSONObject) -> Unit>>()
    @Volatile private var lastClip = ""

    val connected get() = guest != null || state == "connected"
    /** The other phone's sound comes with its screen. */
    var screenSound: Boolean
        get() = core.store.flag("peer.sound", true); set(v) { core.store.setFlag("peer.sound", v); core.changed() }

    /** Hosts this phone and shows it to the phones around. */
    fun start() {
        if (!server.start()) return
        core.discovery.peerPort = server.port
        core.discovery.peerOn = true
    }

    /** What the other phone offers (guest side). */
    fun can(what: String) = (0 until caps.length()).any { caps.optString(it) == what }

    /** What this phone offers to a guest. */
    private fun offers() = listOfNotNull(
        "messages".takeIf { core.moduleOn("messages") }, "photos".takeIf { core.moduleOn("photos") },
        "files".takeIf { core.moduleOn("fileaccess") }, "screen",
        // Playback capture needs the microphone permission.
        "sound".takeIf { core.ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED })

    fun isPlayingAudio() = PeerScreen.playing
    fun isCapturingAudio() = PeerScreen.capturing

    // ---- guest side ---------------------------------------------------------

    /** Opens a phone Discovery found. */
    fun connect(f: Found) {
        if (connected || state.isNotEmpty() || asking != null || f.port == 0) return
        val pin = core.store.hosts(PHONES).firstOrNull { it.id == f.id }?.fp
        to = f; pinned = pin != null; nonce = Proto.randomHex(16); seenFp = ""
        error = ""; code = ""; peerName = f.name; state = "connecting"
        val a = if (':' in f.address) "[${f.address}]" else f.address
        val c = client(pin)
        other = Triple("https://$a:${f.port}", c, "")
        ws = c.newWebSocket(Request.Builder().url("wss://$a:${f.port}/peer").build(), Listener())
        core.changed()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(w: WebSocket, response: Response) {
            w.send(msg("peer.hello", "id" to core.store.deviceId, "name" to core.store.deviceName,
                "commit" to Proto.commitOf(nonce), "known" to pinned, "port" to server.port,
                "fp" to myFp, "token" to token).toString())
        }
        override fun onMessage(w: WebSocket, text: String) {
            if (w === ws) runCatching { fromHost(w, JSONObject(text)) }.onFailure { Log.w("GarnoNia", "peer", it) }
        }
        override fun onClosing(w: WebSocket, code: Int, reason: String) { w.close(1000, null); if (w === ws) ended("") }
        override fun onFailure(w: WebSocket, t: Throwable, response: Response?) {
            if (w !== ws) return
            ended(if (generateSequence(t) { it.cause }.any { it is CertificateException })
                tr("{name} isn’t the phone paired before.", "name" to peerName) else t.message ?: "failed")
        }
    }

    private fun fromHost(w: WebSocket, m: JSONObject) {
        when (m.optString("t")) {
            // Our nonce was committed in the hello, so neither side can steer the code.
            "peer.nonce" -> {
                w.send(msg("peer.reveal", "nonce" to nonce).toString())
                code = if (pinned) "" else Proto.sasCode(seenFp, nonce, m.optString("nonce"))
                state = "code"; core.changed()
            }
            "peer.ok" -> {
                val f = to ?: return
                peerName = str(m, "name", 64).ifEmpty { f.name }
                caps = m.optJSONArray("can") ?: JSONArray()
                other = other?.let { Triple(it.first, client(seenFp), m.optString("token")) }
                core.store.putHost(Host(f.id, peerName, "android", f.address, f.port, seenFp, "", System.currentTimeMillis()), PHONES)
                state = "connected"; core.changed()
            }
            "peer.no" -> ended(tr("{name} didn’t let this phone in.", "name" to peerName))
            "screen.ready" -> PeerScreen.viewer?.fetch(this)
            else -> common(m)
        }
    }

    /** Asks the other phone; [reply] gets its answer on the main thread. */
    fun ask(type: String, json: JSONObject, reply: (JSONObject) -> Unit) {
        val m = json.put("t", type)
        if (!connected) return reply(msg(type, "error" to tr("Not connected")))
        val out = synchronized(asks) {
            asks += m to reply
            // The other phone's Media keeps only the latest list of thumbnails, so each ask for
            // one carries every one still wanted.
            if (type != "media.thumb") m
            else JSONObject(m.toString()).put("ids", JSONArray(asks.filter { it.first.optString("t") == type }.map { key(it.first) }))
        }
        send(out)
    }

    private fun key(q: JSONObject) = q.optString("id").ifEmpty { q.optJSONArray("ids")?.optString(0).orEmpty() }

    /** An answer goes to the oldest ask of its type (and id, when it has one). */
    private fun answer(r: JSONObject) {
        val t = r.optString("t"); val id = r.optString("id")
        val hit = synchronized(asks) {
            asks.firstOrNull { it.first.optString("t") == t && (id.isEmpty() || key(it.first) == id) }?.also { asks.remove(it) }
        } ?: return
        main.post { hit.second(r) }
    }

    /** To the other phone, in either role. */
    fun send(m: JSONObject): Boolean = ws?.send(m.toString()) ?: guest?.send(m.toString()) ?: false

    /** Core's messages go to the guest while a phone is let in here. */
    fun reply(m: JSONObject): Boolean = guest?.send(m.toString()) ?: false

    /** A request to the other phone's server, pinned and with its token. */
    fun guestRequest(path: String): Pair<OkHttpClient, Request.Builder>? {
        val (base, c, tok) = other?.takeIf { connected } ?: return null
        return c to Request.Builder().url(base + path).header("Authorization", "Bearer $tok")
    }

    private fun client(pin: String?) = pinnedClient(pin) { seenFp = it }

    // ---- host side ----------------------------------------------------------

    override fun onOpen(ws: PeerServer.Ws) {}

    override fun onText(ws: PeerServer.Ws, text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        val t = m.optString("t")
        when {
            ws !== guest -> knock(ws, m)
            t in HUB -> main.post {
                core.hub.onMessage(t, m)
                // The Hub sends the files themselves; the guest only hears that they're coming.
                if (t == "fs.save") reply(if (FsBrowse.allowed()) msg(t, "ok" to true)
                    else msg(t, "error" to tr("All files access is off on {name}", "name" to core.store.deviceName)))
            }
            t.startsWith("screen.") || t.startsWith("sound.") -> main.post { PeerScreen.onMessage(this, m, ws.address) }
            else -> common(m)
        }
    }

    override fun onClose(ws: PeerServer.Ws) {
        if (ws === guest) ended("")
        else if (asking?.ws === ws) { asking = null; core.changed() }
    }

    /** A socket not let in yet: hello (with the commitment to its nonce), then the reveal. */
    private fun knock(ws: PeerServer.Ws, m: JSONObject) {
        when (m.optString("t")) {
            "peer.hello" -> {
                if (connected || state.isNotEmpty() || asking != null || core.link.connected) {
                    ws.send(msg("peer.no", "error" to "busy").toString()); ws.close(); return
                }
                nonce = Proto.randomHex(16)
                asking = Ask(ws, str(m, "name", 64).ifEmpty { "Phone" }, m)
                ws.send(msg("peer.nonce", "nonce" to nonce).toString())
            }
            "peer.reveal" -> {
                val a = asking?.takeIf { it.ws === ws && it.code.isEmpty() } ?: return
                val theirs = m.optString("nonce")
                if (Proto.commitOf(theirs) != a.hello.optString("commit")) return deny()
                a.code = Proto.sasCode(myFp, nonce, theirs)
                core.changed()
                runCatching { PeerActivity.open(core.ctx, "ask") }
            }
        }
    }

    /** The user here let the asking phone in. */
    fun allow() {
        val a = asking?.takeIf { it.code.isNotEmpty() } ?: return
        asking = null
        val h = a.hello; val addr = a.ws.address.let { if (':' in it) "[$it]" else it }
        peerName = a.name; caps = JSONArray()
        other = Triple("https://$addr:${h.optInt("port")}", client(h.optString("fp")), h.optString("token"))
        guest = a.ws
        val o = offers()
        a.ws.send(msg("peer.ok", "name" to core.store.deviceName, "token" to token, "can" to jsonArray(o)).toString())
        // The Hub answers a phone as it answers a computer, for what this phone offers.
        core.hub.onMessage("hub.policy", JSONObject().put("messages", "messages" in o)
            .put("media", "photos" in o).put("files", "files" in o))
        core.changed()
    }

    /** The user here turned the asking phone away. */
    fun deny() {
        val a = asking ?: return
        asking = null
        a.ws.send(msg("peer.no").toString()); a.ws.close()
        core.changed()
    }

    // ---- both sides ---------------------------------------------------------

    private fun common(m: JSONObject) {
        if (m.optString("t") == "clip") {
            val text = m.optString("text")
            lastClip = text
            main.post { core.clip.receiveText(text) }
        } else answer(m)
    }

    /** Our clipboard text, for the other phone (the text it just sent is not sent back). */
    fun clipOut(text: String) {
        if (!connected || text.isEmpty() || text == lastClip) return
        lastClip = text
        send(msg("clip", "text" to text))
    }

    /** A file on its way to the other phone. */
    class OutFile(val size: Long, val uri: Uri, val name: String)

    fun pumpFile(f: OutFile, out: OutputStream) {
        core.ctx.contentResolver.openInputStream(f.uri)!!.use { it.copyTo(out, 65536) }
    }

    /** Shared items go to the other phone's Downloads › GarnoNia. */
    fun sendUris(uris: List<Uri>) = core.bg.execute { sendItems(core.files.describe(uris)) }

    /** Files for the other phone, one POST each; the Files sender hands them here during a phone session. */
    fun sendItems(items: List<Files.Item>): Boolean {
        if (!connected || items.isEmpty()) return false
        core.bg.execute {
            for (item in items) runCatching {
                val f = OutFile(item.size, item.uri, item.rel.ifEmpty { item.name })
                val (c, r) = guestRequest("/peer/file?name=" + Uri.encode(f.name)) ?: return@execute
                c.newCall(r.post(FileRequestBody(f, this)).build()).execute().close()
            }.onFailure { Log.w("GarnoNia", "peer: ${item.name}: ${it.message}") }
        }
        return true
    }

    override fun onRequest(
        method: String, path: String, headers: Map<String, String>,
        body: InputStream, out: OutputStream, sock: Socket,
    ) {
        if (!connected || headers["authorization"] != "Bearer $token") return PeerServer.respond(out, 403)
        val u = Uri.parse(path)
        when {
            method == "GET" && u.path == "/peer/screen" -> { PeerScreen.serve(out); out.flush(); sock.close() }
            method == "POST" && u.path == "/peer/file" ->
                PeerServer.respond(out, if (receive(u.getQueryParameter("name").orEmpty(), body)) 200 else 500)
            else -> PeerServer.respond(out, 404)
        }
    }

    /** Into Download/GarnoNia, keeping the folders the name carries. */
    private fun receive(name: String, body: InputStream): Boolean = runCatching {
        val segs = name.split('/').filter { it.isNotBlank() && it != "." && it != ".." }
        val cr = core.ctx.contentResolver
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, segs.last())
            put(MediaStore.Downloads.RELATIVE_PATH, (listOf("Download", "GarnoNia") + segs.dropLast(1)).joinToString("/") + "/")
            put(MediaStore.Downloads.IS_PENDING, 1)
        })!!
        cr.openOutputStream(uri)!!.use { body.copyTo(it, 65536) }
        cr.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
    }.onFailure { Log.w("GarnoNia", "peer: receiving $name: ${it.message}") }.isSuccess

    /** Ends the session, in either role. */
    fun disconnect() {
        val w = ws; val g = guest
        ended("")
        w?.close(1000, null); g?.close()
    }

    private fun ended(why: String) {
        val wasHost = guest != null
        ws = null; guest = null; other = null; caps = JSONArray(); state = ""; code = ""; error = why
        synchronized(asks) { asks.clear() }
        PeerScreen.ended(core.ctx)
        if (wasHost) main.post { core.hub.onClosed() }
        core.changed()
    }

    companion object {
        /** Store key of the phones pinned here. */
        const val PHONES = "phones"
        /** What a guest may ask the Hub: browsing and saving, nothing that changes this phone. */
        private val HUB = setOf("sms.threads", "sms.thread", "sms.part", "media.list", "media.albums",
            "media.view", "media.thumb", "fs.list", "fs.save")
    }
}
