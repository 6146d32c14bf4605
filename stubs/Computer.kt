// A plain stand-in for the GarnoNia desktop program, which can't be had here. From the phone's own
// code it does the computer's side of the link: it answers discovery on UDP 47801, serves the TLS
// WebSocket (its own self-signed certificate) for pairing and sessions, and the file endpoints
// (fx over HTTPS, fx2, plain HTTP), keeping received files in the folder it names. It prints each
// message it receives as one JSON line and sends each JSON line typed on standard input to the
// phone; a typed file.offer with a "path" offers that file. At start it prints its pairing link, the
// text of the QR code the desktop shows. It shares a folder
// of its own with the phone over WebDAV on its TLS port when the phone asks for it (share.set), and opens
// the phone's shared folder when the phone offers it (share.offer), printing what is in it. It can end a
// session at once with no bye (drop), and invite the phone with the desktop's invite datagram (announce).
// It takes the phone's screen and sound streams (/garnonia/mirror, /garnonia/sound) and prints what came on each.
// Its welcome lists its tailnet address (TAIL). On a Bluetooth session (Bluetooth.kt's pipes reach a listener of
// its own) it tells its caps for the faster link and gives a resume key; it hosts a Wi-Fi Direct group when the
// phone needs one, or joins the phone's, on Net.kt's air, answers discovery on the group's network (GROUP) while
// the group is up, and takes the session there when the phone resumes it with that key.
package com.garnonia.stub

import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class Computer(val port: Int = 47800, val dir: File = createTempDirectory("garnonia-computer").toFile(),
               val name: String = "Stand-in computer", private val out: (String) -> Unit = ::println) {
    val id = hex(16)
    private val cert = HeldCertificate.Builder().commonName(name).build()
    val fp = cert.certificate.encoded.toByteString().sha256().hex()
    /** On the network: off, it answers no discovery (a computer reached only over Bluetooth, Bluetooth.kt). */
    @Volatile var net = true
    /** The code of the last pairing, as the phone shows it too. */
    @Volatile var code = ""
    @Volatile var phone: WebSocket? = null
    /** The Bluetooth session a resume moved from, kept by the phone as its fallback. */
    @Volatile private var back: WebSocket? = null
    @Volatile private var resumeKey = ""
    /** What it can do for the faster link, as its last net.caps says (`pc` can send others), and its group. */
    @Volatile private var caps = j("t" to "net.caps", "host" to true, "join" to true)
    @Volatile private var group: Air.Group? = null
    private val grouped get() = group?.up == true
    private val fxToken = hex(16)
    private val plainToken = hex(16)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    /** The folder it shares (share.host), and the token in its address. */
    val shared = File(createTempDirectory("garnonia-share").toFile(), "Shared").apply { mkdirs(); File(this, "Readme.txt").writeText("On the stand-in computer.\n") }
    private val shareToken = hex(16)
    private val tls = MockWebServer()
    private val plain = MockWebServer()
    /** The listener Bluetooth.kt's pipes reach, so that a session knows it rides Bluetooth. */
    private val pipes = MockWebServer()
    val blePort get() = pipes.port
    private val udp = DatagramSocket(null)

    /** A file the phone sends: where it goes, its batch, and the hash of each fx2 range. */
    private class In(val file: File, val size: Long, val batch: String, val count: Int) { val ranges = TreeMap<Int, String>() }
    private val ins = ConcurrentHashMap<String, In>()
    private val batches = ConcurrentHashMap<String, IntArray>()   // done, failed
    /** Files offered to the phone, and the fx2 ranges served of each (length and hash). */
    private val outs = ConcurrentHashMap<String, File>()
    private val served = ConcurrentHashMap<String, TreeMap<Int, Pair<Long, String>>>()

    fun start(): Computer {
        val ssl = HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory()
        tls.useHttps(ssl); pipes.useHttps(ssl)
        tls.dispatcher = Http(fxToken); plain.dispatcher = Http(plainToken); pipes.dispatcher = Http(fxToken, ble = true)
        tls.start(InetAddress.getByName("0.0.0.0"), port); plain.start(InetAddress.getByName("0.0.0.0"), 0); pipes.start(InetAddress.getLoopbackAddress(), 0)
        udp.apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(47801)) }
        // The server hands a request on once its body has ended, which a stream's does when the phone stops it.
        thread(isDaemon = true, name = "computer-streams") {
            while (true) tls.takeRequest().takeIf { it.url.pathSegments.take(2) in STREAMS }?.let(::stream)
        }
        thread(isDaemon = true, name = "computer-discovery") {
            val buf = ByteArray(4096)
            while (!udp.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size).also { udp.receive(it) }
                val m = JSONObject(String(p.data, 0, p.length))
                // Probes and phones' beacons are answered with our beacon.
                if ((!net && !grouped) || m.optString("id") == id || (m.optString("t") != "probe" && m.optString("role") != "guest")) return@runCatching
                announce("beacon", net)
            }
        }
        val addrs = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress && it.hostAddress != GROUP }.ifEmpty { listOf(InetAddress.getLoopbackAddress()) }
        System.err.println("$name on port $port, fp $fp; received files go to $dir; its pairing link (QR code): " +
            "garnonia://pair?id=$id&p=$port&a=${addrs.joinToString(",") { it.hostAddress }}&n=${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}")
        return this
    }

    fun stop() { tls.close(); plain.close(); pipes.close(); udp.close() }

    /** Our beacon, or an invite, to every broadcast address of the networks it is on (the group's while it is up,
     *  the others while [lan]): a second computer bound to the discovery port after the phone would take a
     *  datagram sent straight to it. */
    fun announce(t: String, lan: Boolean = true) {
        val b = j("t" to t, "v" to 1, "id" to id, "name" to name, "os" to "linux", "role" to "host", "port" to port, "fp" to fp).toString().toByteArray()
        NetworkInterface.networkInterfaces().toList().flatMap { it.interfaceAddresses }.filter { if (it.address.hostAddress == GROUP) grouped else lan }
            .mapNotNull { it.broadcast }.ifEmpty { if (lan) listOf(InetAddress.getLoopbackAddress()) else emptyList() }
            .forEach { runCatching { udp.send(DatagramPacket(b, b.size, it, 47801)) } }
    }

    /** Hosts a Wi-Fi Direct group for the phone (again the one it hosts), and tells it the name and passphrase. */
    private fun host(w: WebSocket) {
        val g = group?.takeIf { !it.phoneOwns } ?: Air.Group("DIRECT-GN-" + hex(2), hex(8), false, this).also {
            group?.let(Air::end); group = it; Air.groups.add(it)
            System.err.println("wifi-direct: the computer hosts ${it.ssid}")
        }
        w.send(j("t" to "net.join", "ssid" to g.ssid, "pass" to g.pass).toString())
    }

    /** Joins the phone's group of that name, with its passphrase. */
    private fun join(ssid: String, pass: String): JSONObject {
        val g = Air.groups.firstOrNull { it.phoneOwns && it.ssid == ssid }
        val error = when { !caps.optBoolean("join") -> "can’t join"; g == null -> "no network $ssid"; g.pass != pass -> "wrong passphrase for $ssid"; else -> null }
        if (g != null && error == null) {
            group?.takeIf { it !== g }?.let(Air::end); g.pc = this; group = g
            System.err.println("wifi-direct: the computer joined $ssid")
        }
        return j("t" to "net.joined", "ok" to (error == null), "error" to error)
    }

    /** The group ended: the session on its network goes with it, and the phone falls back to Bluetooth. */
    fun left(g: Air.Group) {
        if (group !== g) return
        group = null
        System.err.println("wifi-direct: the computer left ${g.ssid}")
        (phone?.takeIf { it.request().url.host == GROUP } as? RealWebSocket)?.failWebSocket(java.io.IOException("the group ended"), null, false)
    }

    /** Ends the session at once, with no bye, as a computer that sleeps or loses its network. */
    fun drop() { (phone as? RealWebSocket)?.failWebSocket(java.io.IOException("dropped"), null, false) ?: System.err.println("no session to drop") }

    /** Sends one JSON line to the phone. */
    fun send(line: String) {
        val m = runCatching { JSONObject(line) }.getOrNull()
        if (m?.optString("t") == "file.offer" && m.has("path")) {
            val f = File(m.remove("path") as String)
            val id = m.optString("id").ifEmpty { hex(8) }
            outs[id] = f
            m.put("id", id).put("name", m.optString("name").ifEmpty { f.name }).put("size", f.length())
                .put("drop", m.optString("drop").ifEmpty { "send" })
        }
        if (m?.optString("t") == "net.caps") caps = m
        phone?.send(m?.toString() ?: line)
    }

    private fun sas(a: String, b: String): String {
        val (x, y) = listOf(a, b).sorted()
        val h = "$fp:$x:$y".encodeUtf8().sha256().toByteArray()
        return "%06d".format(ByteBuffer.wrap(h).int.toUInt().toLong() % 1_000_000)
    }

    /** One WebSocket: a pairing that becomes a session, or a session. */
    private inner class Conn(val ble: Boolean) : WebSocketListener() {
        var commit = ""; var nonce = ""; var paired = ""
        override fun onMessage(w: WebSocket, text: String) {
            out(text)
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            val id = m.optString("id")
            when (m.optString("t")) {
                "pair.start" -> { commit = m.optString("commit"); nonce = hex(16); w.send(j("t" to "pair.nonce", "nonce" to nonce).toString()) }
                "pair.reveal" -> {
                    val n = m.optString("nonce")
                    if (commit.isEmpty() || n.encodeUtf8().sha256().hex() != commit) {
                        w.send(j("t" to "error", "code" to "pair_refused").toString()); w.close(1000, null); return
                    }
                    paired = sas(nonce, n); code = paired
                    System.err.println("pairing code $paired")
                }
                "pair.confirm" -> if (paired.isNotEmpty()) {
                    val token = hex(16).also { tokens.add(it) }
                    w.send(j("t" to "pair.ok", "token" to token, "macId" to this@Computer.id, "macName" to name, "os" to "linux").toString())
                }
                "hello" -> if (m.optString("token") in tokens) {
                    val welcome = j("t" to "welcome", "macId" to this@Computer.id, "macName" to name, "fx" to fxToken,
                        "fxPlain" to j("port" to plain.port, "token" to plainToken, "fx2Port" to plain.port),
                        "fx2" to j("port" to tls.port), "tail" to JSONArray(listOf(TAIL)))
                    if (resumeKey.isNotEmpty() && m.optString("resume") == resumeKey) {
                        // The session moves to this socket; the Bluetooth one stays the phone's fallback.
                        back = phone; phone = w
                        System.err.println("the session moved to ${w.request().url.host}")
                        w.send(welcome.put("resumed", true).toString())
                        return
                    }
                    phone = w; back = null
                    System.err.println("a session ${if (ble) "over Bluetooth" else "at " + w.request().url.host}")
                    resumeKey = if (ble) hex(16) else ""
                    w.send((if (ble) welcome.put("resume", resumeKey) else welcome).toString())
                    w.send(j("t" to "clip.policy", "accept" to true, "images" to true).toString())   // it takes the phone's clipboard, text and pictures
                    if (ble) w.send(caps.toString())
                } else { w.send(j("t" to "error", "code" to "bad_token").toString()); w.close(1000, null) }
                "ping" -> w.send(j("t" to "pong", "ts" to m.opt("ts")).toString())
                "bye" -> w.close(1000, null)
                // The faster link: it hosts when the phone needs one and its caps say so, and joins the phone's group.
                "net.need" -> if (caps.optBoolean("host")) host(w) else w.send(j("t" to "net.join", "error" to "can’t host").toString())
                "net.join" -> if (m.has("ssid")) w.send(join(m.optString("ssid"), m.optString("pass")).toString())
                "net.joined" -> if (!m.optBoolean("ok")) group?.takeIf { !it.phoneOwns }?.let(Air::end)
                "share.set" -> w.send(j("t" to "share.host", "on" to m.optBoolean("serve"), "serve" to m.optBoolean("serve"),
                    "port" to tls.port, "token" to shareToken, "name" to shared.name).toString())
                // The phone is on this machine here: it is reached at the address it reached us by.
                "share.offer" -> if (m.optBoolean("on")) thread(isDaemon = true) { openShare(w.request().url.host, m) }
                // Files from the phone.
                "file.offer" -> {
                    val rel = m.optString("rel").ifEmpty { m.optString("name") }.split('/').filter { it.isNotEmpty() && it != ".." }
                    val f = File(dir, rel.joinToString("/")).apply { parentFile.mkdirs(); writeBytes(ByteArray(0)) }
                    ins[id] = In(f, m.optLong("size"), m.optString("batch").ifEmpty { id }, m.optInt("count", 1))
                    w.send(j("t" to "file.accept", "id" to id).toString())
                }
                "file.chunk" -> ins[id]?.file?.appendBytes(Base64.getDecoder().decode(m.optString("data")))
                "file.end" -> ins.remove(id)?.let { f ->
                    val hashes = synchronized(f) { f.ranges.values.toList() }
                    val theirs = m.optJSONArray("fx2")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    val ok = f.file.length() == f.size && m.optString("sha256") ==
                        if (theirs != null) hashes.takeIf { it == theirs }?.joinToString(",")?.encodeUtf8()?.sha256()?.hex()
                        else sha(f.file)
                    if (!ok) f.file.delete()
                    w.send(j("t" to "file.done", "id" to id, "ok" to ok, "path" to f.file.path).toString())
                    finished(w, f, ok)
                }
                "file.cancel" -> ins.remove(id)?.let { it.file.delete(); finished(w, it, false) }
                // Files to the phone: fx2 first, then fx, then file.chunk frames.
                "file.accept" -> outs[id]?.let { w.send(j("t" to "file.pull", "id" to id, "fx2" to 1, "size" to it.length()).toString()) }
                "file.pull" -> outs[id]?.let { f ->
                    if (m.has("fx2")) { w.send(j("t" to "file.pull", "id" to id).toString()); return }
                    var seq = 0
                    f.inputStream().use { s ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = s.readNBytes(buf, 0, buf.size).takeIf { it > 0 } ?: break
                            w.send(j("t" to "file.chunk", "id" to id, "seq" to seq++, "data" to Base64.getEncoder().encodeToString(buf.copyOf(n))).toString())
                        }
                    }
                    w.send(j("t" to "file.end", "id" to id, "sha256" to sha(f)).toString())
                }
                "file.done" -> outs.remove(id)
            }
        }
        override fun onClosing(w: WebSocket, code: Int, reason: String) { w.close(1000, null) }
        override fun onClosed(w: WebSocket, code: Int, reason: String) = gone(w)
        override fun onFailure(w: WebSocket, t: Throwable, response: Response?) = gone(w)
        private fun gone(w: WebSocket) { if (phone === w) { phone = back; back = null } else if (back === w) back = null }
    }

    /** Lists the phone's shared folder over WebDAV, trusting the certificate it offered. */
    private fun openShare(host: String, m: JSONObject) = runCatching {
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(m.optString("cert")).inputStream()) as X509Certificate
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert).build()
        val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).hostnameVerifier { _, _ -> true }.build()
        val url = HttpUrl.Builder().scheme("https").host(host).port(m.optInt("port")).addPathSegment(m.optString("secret")).addPathSegment(m.optString("name")).addPathSegment("").build()
        client.newCall(Request.Builder().url(url).header("Depth", "1").method("PROPFIND", ByteArray(0).toRequestBody()).build()).execute().use { r ->
            val names = Regex("<D:displayname>(.*?)</D:displayname>").findAll(r.body.string()).map { it.groupValues[1] }.toList()
            System.err.println("the phone's folder ${names.firstOrNull()}: ${names.drop(1).joinToString().ifEmpty { "empty" }} (HTTP ${r.code})")
        }
    }.onFailure { System.err.println("can't open the phone's folder: $it") }

    /** The shared folder over WebDAV at /<token>/<name>/<path>: PROPFIND (depth 0 or 1) and GET. */
    private fun share(r: RecordedRequest, seg: List<String>): MockResponse {
        val f = File(shared.parentFile, seg.joinToString("/"))
        if (seg.firstOrNull() != shared.name || ".." in seg || !f.exists()) return MockResponse(404)
        if (r.method == "GET") return MockResponse.Builder().body(Buffer().write(f.readBytes())).build()
        fun entry(x: File) = "<D:response><D:href>/$shareToken/${x.relativeTo(shared.parentFile).invariantSeparatorsPath}${if (x.isDirectory) "/" else ""}</D:href>" +
            "<D:propstat><D:prop><D:displayname>${x.name}</D:displayname><D:resourcetype>${if (x.isDirectory) "<D:collection/>" else ""}</D:resourcetype>" +
            (if (x.isFile) "<D:getcontentlength>${x.length()}</D:getcontentlength>" else "") + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
        val all = listOf(f) + if (r.headers["Depth"] == "0") emptyList() else f.listFiles().orEmpty().sorted()
        return MockResponse.Builder().code(207).addHeader("Content-Type", "application/xml; charset=utf-8")
            .body("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">${all.joinToString("") { entry(it) }}</D:multistatus>").build()
    }

    /** A stream of the phone's screen or sound: the size header (1 shl 31, w, h) when there is one, then each
     *  encoder buffer as its time (bit 62 set on codec config), length and bytes. */
    private fun stream(r: RecordedRequest) {
        val b = Buffer().write(r.body ?: ByteString.EMPTY)
        val size = if (b.size >= 12 && b[0] < 0) { b.readInt(); " ${b.readInt()}x${b.readInt()}," } else ""
        var frames = 0; var bytes = 0L
        while (b.size >= 12) {
            b.readLong(); val n = b.readInt().toLong()
            if (b.size < n) break
            b.skip(n); frames++; bytes += n
        }
        System.err.println("the phone's ${r.url.pathSegments[1]} stream ended:$size $frames frames, $bytes bytes")
    }

    /** A file from the phone ended; the last one of its batch is answered with files.done. */
    private fun finished(w: WebSocket, f: In, ok: Boolean) {
        val b = batches.getOrPut(f.batch) { IntArray(2) }
        if (!ok) b[1]++
        if (++b[0] < f.count) return
        batches.remove(f.batch)
        w.send(j("t" to "files.done", "batch" to f.batch, "ok" to (b[1] == 0), "where" to dir.path, "files" to b[0]).toString())
    }

    /** The WebSocket upgrade, and the file endpoints /garnonia/fx/<id> and /garnonia/fx2/<id>?i&off&len&total. */
    private inner class Http(val token: String, val ble: Boolean = false) : Dispatcher() {
        override fun dispatch(r: RecordedRequest): MockResponse {
            if (r.url.host == GROUP && !grouped) return MockResponse(503)   // the group's network is down: not reached
            if (r.headers["Upgrade"].equals("websocket", true)) return MockResponse.Builder().webSocketUpgrade(Conn(ble)).build()
            val seg = r.url.pathSegments
            if (seg.firstOrNull() == shareToken) return share(r, seg.drop(1).filter { it.isNotEmpty() })
            if (r.headers["x-garnonia-fx"] != token || seg.size != 3 || seg[0] != "garnonia") return MockResponse(403)
            val id = seg[2]; val two = seg[1] == "fx2"
            val i = r.url.queryParameter("i")?.toInt() ?: 0
            val off = r.url.queryParameter("off")?.toLong() ?: 0L
            if (r.method == "PUT") {
                val f = ins[id] ?: return MockResponse(404)
                val body = r.body ?: ByteString.EMPTY
                synchronized(f) {
                    RandomAccessFile(f.file, "rw").use { it.seek(off); it.write(body.toByteArray()) }
                    if (two) f.ranges[i] = body.sha256().hex()
                }
                return MockResponse(200)
            }
            val f = outs[id] ?: return MockResponse(404)
            val len = r.url.queryParameter("len")?.toLong() ?: f.length()
            val bytes = RandomAccessFile(f, "r").use { ByteArray(len.toInt()).also { b -> it.seek(off); it.readFully(b) } }
            // The phone holds a file.end that comes while it is still pulling, so it goes out once
            // every byte is asked for: with the range hashes after fx2.
            val ranges = if (!two) null else {
                val got = served.getOrPut(id) { TreeMap() }
                val all = synchronized(got) { got[i] = len to bytes.toByteString().sha256().hex(); got.values.sumOf { it.first } == f.length() }
                if (!all) return MockResponse.Builder().body(Buffer().write(bytes)).build()
                JSONArray(got.values.map { it.second })
            }
            phone?.send(j("t" to "file.end", "id" to id, "sha256" to sha(f), "fx2" to ranges).toString())
            return MockResponse.Builder().body(Buffer().write(bytes)).build()
        }
    }

    companion object {
        /** Its address on a Wi-Fi Direct group's network, and its tailnet address: both carried by the start
         *  command's namespace (tools/netns/lan/java), the tailnet one not on any of its interfaces. */
        const val GROUP = "192.168.49.1"
        const val TAIL = "100.101.47.1"
        private val random = SecureRandom()
        private val STREAMS = listOf(listOf("garnonia", "mirror"), listOf("garnonia", "sound"))
        fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.toByteString().hex()
        fun sha(f: File) = f.readBytes().toByteString().sha256().hex()
        fun j(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { put(it.first, it.second) } }
    }
}

/** `Computer [port]`: runs the stand-in and sends each line typed on standard input to the phone. */
fun main(args: Array<String>) {
    val c = Computer(args.getOrNull(0)?.toInt() ?: 47800).start()
    System.`in`.bufferedReader().forEachLine(c::send)
    Thread.sleep(Long.MAX_VALUE)
}
