package com.garnonia.android

import android.util.Log
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Session and pairing transport to a computer over a certificate-pinned WebSocket.
 *
 * A Bluetooth session can move to a network socket by resume key; the previous socket is kept as a
 * fallback until it is dropped.
 */
class Link(
  private val store: Store,
  private val events: Events,
  private val hostsKey: String = "hosts"
) {
  interface Events {
    fun onChange()
    fun onWelcome(host: Host)
    fun onMessage(m: JSONObject)
    fun onClosed(host: Host, code: String?)
  }

  @Volatile var state: String = "idle"; private set
  /** A resume socket has been dialed and has not yet been promoted or dropped. */
  val resuming: Boolean get() = pending != null
  /** The computer allows this phone to reclaim the session. */
  @Volatile var canReclaim: Boolean = false; private set
  @Volatile var message: String = ""; private set
  @Volatile var rttMs: Long? = null; private set
  @Volatile var keepPinging: Boolean = false
  /** The session runs over the USB port. */
  @Volatile var wired: Boolean = false; private set
  /** The primary socket runs over Bluetooth. */
  @Volatile var ble: Boolean = false; private set
  @Volatile var host: Host? = null; private set
  @Volatile var pair: PairState? = null; private set
  @Volatile private var wokeAt = 0L
  @Volatile private var lastUse = 0L
  @Volatile private var quietSince = 0L
  private var quietPing = 0L
  @Volatile private var saidIdle = false
  @Volatile private var peerIdle = false
  /** When a send first happened on a quiet link, and whether a probe ping has gone out for it. */
  @Volatile private var probeAt = 0L
  private var probed = false
  private var quietEnd = 0L

  val connected: Boolean get() = state == "connected"
  val quiet: Boolean get() = quietSince != 0L

  private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "td-link").apply { isDaemon = true } }

  // Attempt state
  private var ws: WebSocket? = null
  /** Resume socket dialed for a Bluetooth session, not yet promoted. */
  private var pending: WebSocket? = null
  /** The previous primary after a promotion, kept as a fallback. */
  private var alt: WebSocket? = null
  /** Whether the fallback socket runs over Bluetooth. */
  private var altBle = false
  @Volatile private var parting = false
  private var movedAt = 0L   // when the session last moved to a resumed socket
  private var reclaimHello = false
  private var dialAdmit: (() -> Boolean)? = null
  private var pinger: ScheduledFuture<*>? = null
  private var helloTimer: ScheduledFuture<*>? = null

  // Handshake
  private var pairNonce = ""
  private var mode = ""                   // "session" | "pair"
  private var ourNonce = ""
  private var seenFp = ""
  private var resumeKey = ""
  private var lastCode: String? = null
  private var helloSent = false
  private var pendingAddress = ""
  private var lastRx = 0L
  /** Last receive time per socket, since the primary and the fallback can be open at once. */
  private val lastRxOf = ConcurrentHashMap<WebSocket, Long>()

  // Hot move buffer: never a JSONObject per frame.
  private val hot = StringBuilder(96)

  /** Close code reported when the admit check refuses a dial. */
  @Volatile var denyCode: String = "local"
  @Volatile var busyHere: () -> Boolean = { false }
  var bleRx: () -> Long = { 0L }

  // Idle once nothing here is busy and nothing was used or woken for 15 s.
  private fun idleHere(now: Long): Boolean =
    !keepPinging && !runCatching { busyHere() }.getOrDefault(true) &&
      now - maxOf(lastUse, wokeAt) >= 15_000L

  private fun sayIdle(now: Long): Boolean {
    val idle = idleHere(now)
    if (idle != saidIdle) {
      // saidIdle changes only when the send is accepted, so a failed send is retried on the next
      // beat; Bluetooth primaries never report idle.
      ws?.takeIf { !ble }?.let { if (it.send(msg("idle", "on" to idle).toString())) saidIdle = idle }
    }
    return idle
  }
  @Volatile private var fxToken = ""
  @Volatile private var fxPlain: Fx.Plain? = null
  @Volatile private var fx2Port = 0
  private var fxClient: Pair<String, OkHttpClient>? = null

  private fun run(block: () -> Unit) {
    exec.execute {
      try { block() } catch (e: Exception) { Log.e("GarnoNia", "link", e) }
    }
  }

  /** Host and port each socket was dialed at. */
  private val endOf = ConcurrentHashMap<WebSocket, Pair<String, Int>>()
  fun endpoint(): Pair<String, Int>? = ws?.let { endOf[it] }

  internal fun sessionMarker(): Any? = ws
  internal fun invalidateReturn() { parting = true }
  internal fun canRememberReturn(h: Host, socket: Any?): Boolean =
    !parting && socket != null && ws === socket && state == "connected" && host?.id == h.id && host?.fp == h.fp

  /** HTTPS client pinned to the current host's certificate, without read or write timeouts. */
  fun https(): OkHttpClient? = host?.let { h -> (h.fp?.let { client(it) })?.newBuilder()
    ?.readTimeout(0, TimeUnit.MILLISECONDS)?.writeTimeout(0, TimeUnit.MILLISECONDS)?.build() }

  /** Endpoint and credentials for file transfer alongside the current session. */
  class Fx(
    val base: String, val token: String, val client: OkHttpClient,
    val address: String, val plain: Plain?,
    /** Port of the fx2 listener, or 0. */
    val fx2Port: Int = 0,
  ) {
    class Plain(val port: Int, val token: String, val fx2Port: Int = 0)
  }

  fun fx(): Fx? {
    // Only on a connected non-Bluetooth session with a granted token.
    val token = fxToken
    if (state != "connected" || ble || token.isEmpty()) return null
    val (a, p) = endpoint() ?: return null
    val fp = host?.fp ?: return null
    val hc = synchronized(this) {
      // The client is reused while the fingerprint stays the same and rebuilt with 30 s timeouts
      // when it changes.
      fxClient?.takeIf { it.first == fp }?.second ?: client(fp)
        .newBuilder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()
        .also { fxClient = fp to it }
    }
    // An IPv6 literal needs brackets inside a URL.
    val h = if (':' in a) "[$a]" else a
    // Wired sessions get neither the plain envelope nor fx2.
    return Fx("https://$h:$p/garnonia/fx/", token, hc, a,
      if (wired) null else fxPlain, if (wired) 0 else fx2Port)
  }

  private fun client(pinFp: String?) = pinnedClient(pinFp) { seenFp = it }

  private inner class Listener : WebSocketListener() {
    override fun onOpen(w: WebSocket, response: Response) {
      if (w === ws) this@Link.onOpen()
      else if (w === pending) onPendingOpen(w)
    }
    override fun onMessage(w: WebSocket, text: String) {
      lastRxOf[w] = System.currentTimeMillis()
      when (w) {
        pending -> {
          // Only a resumed welcome promotes the resume socket; anything else drops it.
          val m = runCatching { JSONObject(text) }.getOrNull()
          if (m != null && m.optString("t") == "welcome" && m.optBoolean("resumed")) promote(w)
          else { pending = null; w.cancel() }
        }
        ws, alt -> this@Link.onText(text)
      }
    }
    override fun onClosing(w: WebSocket, code: Int, reason: String) { w.close(1000, null); gone(w, null) }
    override fun onClosed(w: WebSocket, code: Int, reason: String) { gone(w, null) }
    override fun onFailure(w: WebSocket, t: Throwable, response: Response?) {
      // A failed secondary socket is just dropped.
      if (w !== ws) { gone(w, t.message); return }
      lastRxOf.remove(w)
      // A connected session whose primary fails moves onto the fallback instead of closing.
      if (state == "connected" && fallBack()) return
      // A CertificateException anywhere in the cause chain means the pinned fingerprint did not
      // match, which onClose treats differently from other failures.
      val certError = generateSequence(t) { it.cause }.firstOrNull { it is CertificateException }
      onClose(if (certError != null) "identity" else (t.message ?: "failed"))
    }
  }

  private fun gone(w: WebSocket, failure: String?) {
    lastRxOf.remove(w); endOf.remove(w)
    // A pending or fallback socket closing never ends the session; only the primary does.
    if (w === pending) { pending = null; return }
    if (w === alt) { alt = null; events.onChange(); return }
    if (w !== ws) return
    if (state == "connected" && fallBack()) return
    onClose(failure)
  }

  /** The resume socket opened: send the hello with the resume key and give it 8 s to be promoted. */
  private fun onPendingOpen(w: WebSocket) {
    val h = host ?: return
    lastRxOf[w] = System.currentTimeMillis()
    w.send(msg("hello", "v" to 1, "id" to store.deviceId, "name" to store.deviceName, "os" to "android",
      "token" to h.token, "resume" to resumeKey).toString())
    // A resume socket that is not promoted within 8 s is cancelled; the check skips it if it was
    // promoted or dropped already.
    exec.schedule({ if (pending === w) { pending = null; w.cancel() } }, 8000, TimeUnit.MILLISECONDS)
  }

  private fun promote(w: WebSocket) {
    // The current primary becomes the fallback; an older fallback is closed.
    pending = null; alt?.cancel(); alt = ws; altBle = ble
    ws = w; ble = false; movedAt = System.currentTimeMillis()
    // The network address that carried the resume becomes the host's saved address.
    host?.let { if (it.address != pendingAddress) { it.address = pendingAddress; store.putHost(it, hostsKey) } }
    Log.i("GarnoNia", "session moved to $pendingAddress")
    events.onChange()
  }

  /** Closes the Bluetooth fallback once the network primary has held for 5 s and spoke within 3 s. */
  fun dropAlt() = run {
    val a = alt ?: return@run
    val now = System.currentTimeMillis()
    val primary = ws ?: return@run
    // Nothing is dropped while the primary is Bluetooth or the fallback is not, nor within 5 s of
    // the move, nor if the primary has been silent over 3 s.
    if (ble || !altBle || (now - movedAt < 5000) ||
      (now - (lastRxOf[primary] ?: 0) > 3000)) return@run
    alt = null; lastRxOf.remove(a); a.close(1000, null)
    Log.i("GarnoNia", "Bluetooth fallback closed. The connection remains on Wi-Fi")
    events.onChange()
  }

  /** The primary died and a fallback is open: switch to it. */
  private fun fallBack(): Boolean {
    val a = alt ?: return false
    // The fallback becomes primary with its own transport flag, so timeouts follow its kind.
    alt = null; ws = a; ble = altBle
    Log.i("GarnoNia", "session back on ${if (ble) "Bluetooth" else "the network"}")
    events.onChange()
    return true
  }

  private fun onOpen() {
    lastRx = System.currentTimeMillis()
    if (mode == "pair") {
      ourNonce = Proto.randomHex(16)
      val p = msg("pair.start", "v" to 1, "id" to store.deviceId, "name" to store.deviceName, "os" to "android",
        "commit" to Proto.commitOf(ourNonce))
      if (pairNonce.isNotEmpty()) p.put("wired", pairNonce)
      raw(p)
      pair = pair?.copy(phase = "starting")
      events.onChange()
    } else hello()
  }

  private fun hello() {
    val h = host ?: return
    val admit = dialAdmit
    if (admit != null && !admit()) {
      lastCode = denyCode; ws?.cancel(); return
    }
    val hi = msg("hello", "v" to 1, "id" to store.deviceId, "name" to store.deviceName, "os" to "android",
      "token" to h.token, "fx" to 1, "fxPlain" to 1)
    if (!wired) hi.put("fx2", 1)
    // A reclaim hello carries rc and resume "0".
    if (reclaimHello) { hi.put("rc", 1); hi.put("resume", "0") }
    raw(hi)
    helloSent = true
    helloTimer?.cancel(false)
    helloTimer = exec.schedule({
      if (state != "connected") { message = tr("No answer"); ws?.cancel() }
    }, if (ble) 20_000L else 8_000L, TimeUnit.MILLISECONDS)
  }

  private fun onText(text: String) {
    val m = runCatching { JSONObject(text) }.getOrNull() ?: return
    val t = m.optString("t")
    lastRx = System.currentTimeMillis()   // any traffic proves life, keepalive included
    when (t) {
      "pair.nonce" -> onNonce(m)
      "pair.ok" -> onPairOk(m)
      "pair.cancel" -> pairFailed(tr("Pairing was cancelled on the computer."))
      "welcome" -> onWelcome(m)
      "pong" -> {
        // Only a timestamp-bearing pong gives RTT.
        if (m.has("ts")) rttMs = maxOf(0L, System.currentTimeMillis() - m.optLong("ts"))
      }
      "idle" -> if (state == "connected") {
        val was = peerIdle
        peerIdle = m.optBoolean("on")
        if (was != peerIdle) nudge()
      }
      // Peer-initiated keepalive: echo its timestamp.
      "ping" -> if (state == "connected") raw(msg("pong", "ts" to m.opt("ts")))
      "error" -> onError(m)
      else -> if (state == "connected") events.onMessage(m)
    }
  }

  private fun onNonce(m: JSONObject) {
    val p = pair ?: return
    val theirNonce = m.optString("nonce")
    // The nonce must be lowercase hex of even length, 32 to 128 characters; anything else fails
    // the pairing before our nonce is revealed.
    if (mode != "pair" || ourNonce.isEmpty() || !Regex("^[0-9a-f]{32,128}$").matches(theirNonce) || theirNonce.length % 2 != 0) {
      pairFailed(tr("The computer sent an invalid pairing response.")); return
    }
    // Our nonce is revealed only after the computer's nonce has arrived.
    raw(msg("pair.reveal", "nonce" to ourNonce))
    // The code is derived from the certificate seen on this socket and both nonces, so a different
    // certificate yields a different code on each side.
    pair = p.copy(phase = "code", code = Proto.sasCode(seenFp, ourNonce, theirNonce))
    // Wired pairings confirm without asking the user to compare the code; a QR pairing's socket
    // crosses the network, so there the user compares it as in any network pairing.
    if (p.wired) {
      raw(msg("pair.confirm"))
      pair = pair?.copy(phase = "waiting")
    }
    events.onChange()
  }

  private fun onPairOk(m: JSONObject) {
    val p = pair ?: return
    if (p.phase != "waiting" || mode != "pair") return
    val token = m.optString("token"); val mac = m.optString("macId")
    if (token.isEmpty() || mac.isEmpty()) { pairFailed(tr("The computer sent an invalid pairing response.")); return }
    val h = if (p.wired || p.ble) Host(mac, m.optString("macName").take(64).ifEmpty { p.name },
      m.optString("os", "mac"), "127.0.0.1", 47800, seenFp, token, System.currentTimeMillis())
    else Host(mac, m.optString("macName").take(64).ifEmpty { p.name }, m.optString("os", "mac"),
      p.address, p.port, seenFp, token, System.currentTimeMillis())
    store.putHost(h, hostsKey)
    // Pairing turns the same socket into a session; host must be set before hello(), which returns
    // early without it.
    pair = null; mode = "session"; host = h; wired = p.wired; ble = p.ble
    setState("connecting", "")
    hello()   // same socket; the next welcome is the real thing
  }

  private fun onWelcome(m: JSONObject) {
    // A second welcome on a live session is ignored, so a resumed welcome on the primary cannot
    // reset the timers.
    if (mode != "session" || state == "connected") return
    helloTimer?.cancel(false)
    val h = host ?: return

    // A disconnect requested during the handshake: say bye and close instead of going live.
    if (parting) {
      lastCode = "local"; if (helloSent) raw(msg("bye"))
      val s = ws; s?.close(1000, "disconnected")
      // If the computer does not finish the close within 2 s, the socket is cancelled, unless it
      // has been replaced in the meantime.
      exec.schedule({ if (ws === s && s != null) s.cancel() }, 2, TimeUnit.SECONDS)
      return
    }

    // A reclaim the admit check now refuses does not become a session.
    if (reclaimHello) {
      val admit = dialAdmit
      // The admit check runs again here because conditions may have changed between dialing and
      // the welcome.
      if (admit != null && !admit()) {
        lastCode = denyCode; reclaimHello = false
        dialAdmit = null
        val s = ws
        if (helloSent) { raw(msg("bye", "retry" to !parting)); s?.close(1000, "return cancelled")
          exec.schedule({ if (ws === s && s != null) s.cancel() }, 2, TimeUnit.SECONDS) }
        else s?.cancel()
        return
      }
    }

    // A reclaim only accepts a welcome from the remembered host.
    if (reclaimHello && m.optString("macId") != h.id) {
      lastCode = "reclaim"; message = tr("{name} didn’t confirm this pairing. Use Connect to try again.", "name" to h.name)
      reclaimHello = false; ws?.cancel(); return
    }
    // Reclaim is offered only by computers whose os is "mac".
    canReclaim = m.optInt("rc", 0) == 1 && h.os == "mac"
    reclaimHello = false
    val name = m.optString("macName").ifEmpty { null }; if (name != null) h.name = name.take(64)
    if (m.has("tail")) h.tail = Tailnet.clean(m.optJSONArray("tail"))
    h.lastSeen = System.currentTimeMillis()
    // A dial through Tailscale (Core.connect) keeps the stored address, which the next tries alternate with.
    val was = if (Tailnet.isTailnet(h.address)) store.hosts(hostsKey).firstOrNull { it.id == h.id }?.address else null
    store.putHost(if (was != null) h.copy(address = was) else h, hostsKey)
    rttMs = null                 // measured per transport, from a real pong
    resumeKey = m.optString("resume")
    // A malformed token means file transfer is off.
    fxToken = m.optString("fx").takeIf { it.matches(Regex("^[0-9a-f]{32}$")) } ?: ""
    // The plain envelope needs a valid port and token.
    fxPlain = m.optJSONObject("fxPlain")?.let { o ->
      val port = o.optInt("port", 0)
      val tok = o.optString("token")
      if (port !in 1..65535 || !tok.matches(Regex("^[0-9a-f]{32}$"))) null
      else Fx.Plain(port, tok, fx2Port = o.optInt("fx2Port", 0).takeIf { it in 1..65535 } ?: 0)
    }
    // fx2 needs a valid port and an fx token.
    fx2Port = m.optJSONObject("fx2")?.optInt("port", 0)
      ?.takeIf { it in 1..65535 && fxToken.isNotEmpty() } ?: 0
    // Counting silence from the welcome gives the peer a full window before the first ping can
    // time out.
    ws?.let { lastRxOf[it] = System.currentTimeMillis() }   // the silence window starts here
    peerIdle = false; saidIdle = false
    quietSince = 0L; quietEnd = 0L
    probeAt = 0L; probed = false
    lastUse = System.currentTimeMillis()
    // One beat per second; beat itself stretches pings to every 5 min on a quiet link.
    pinger = exec.scheduleWithFixedDelay({ beat() }, 1000, 1000, TimeUnit.MILLISECONDS)
    setState("connected", "")
    events.onWelcome(h)
  }

  private fun beat() {
    if (state != "connected") return
    val now = System.currentTimeMillis()
    // Quiet needs both sides idle and a network primary; Bluetooth sockets always ping every
    // second.
    val quiet = sayIdle(now) && peerIdle && !ble
    if (quiet && quietSince == 0L) { quietSince = now; Log.i("GarnoNia", "link quiet: pings every 5 min") }
    if (!quiet && quietSince != 0L) {
      quietSince = 0L; quietEnd = now; probeAt = 0L; probed = false
      Log.i("GarnoNia", "link active: pings every second")
    }
    run {
      for (w in listOfNotNull(ws, alt)) {
        val bleW = if (w === ws) ble else altBle
        val limit = if (bleW) 20_000L else 8_000L
        // Socket silence counts from the latest of its own receive time, the Bluetooth receive
        // clock for Bluetooth sockets, and the end of quiet for network sockets, so leaving quiet
        // does not close on stale times.
        val last = maxOf(lastRxOf[w] ?: lastRx,
          maxOf(if (bleW) bleRx() else 0L, if (bleW) 0L else quietEnd))
        // Quiet network link: a send starts a probe ping that must be answered within 8 s,
        // otherwise ping every 5 min and close after 11 min of silence.
        if (!bleW && quiet) {
          if (w === ws && probeAt != 0L) {
            // The probe is answered once anything arrives after the send that started it.
            if (last < probeAt) {
              if (!probed) {
                probed = true; quietPing = now
                w.send(msg("ping", "ts" to now).toString())
              } else if (now - probeAt > 8000) {
                Log.i("GarnoNia", "no answer on a quiet link, closing"); if (alt == null) message = tr("Not responding"); w.cancel()
              }
              continue
            }
            probeAt = 0L; probed = false   // it answered: healthy link
          }
          val silent = now - last
          // 660 000 ms is 11 min: two 5-min pings missed plus a margin.
          if (silent > 660_000) {
            Log.i("GarnoNia", "network socket silent for $silent ms on a quiet link, closing")
            if (w === ws && alt == null) message = tr("Not responding"); w.cancel()
          } else if (now - maxOf(quietPing, quietSince) >= 300_000) {
            quietPing = now
            w.send(msg("ping", "ts" to now).toString())
          }
          continue
        }
        val silent = now - last
        if (silent > limit) {
          Log.i("GarnoNia", "${if (bleW) "Bluetooth" else "network"} socket silent for $silent ms, closing")
          if (w === ws && alt == null) message = tr("Not responding"); w.cancel()
        } else {
          w.send(msg("ping", "ts" to now).toString())
        }
      }
    }
  }

  private fun onError(m: JSONObject) {
    val code = m.optString("code")
    lastCode = code
    if (mode == "pair") {
      pairFailed(when (code) {
        "pair_refused" -> tr("Pairing was refused.")
        "pair_timeout" -> tr("Pairing timed out.")
        "busy" -> tr("That computer is busy pairing with another device.")
        "version_mismatch" -> tr("That computer runs a different version of GarnoNia. Update both devices.")
        else -> tr("Pairing failed ({code}).", "code" to code)
      }); return
    }
    message = when (code) {
      "asleep" -> tr("{name} is asleep", "name" to (host?.name ?: tr("The computer")))
      "released" -> tr("Disconnected from {name}", "name" to (host?.name ?: tr("the computer")))
      "replaced" -> m.optString("message").ifEmpty { tr("Another device connected") }
      "busy" -> m.optString("message").ifEmpty { tr("Busy with another device") }
      "bad_token" -> tr("{name} forgot this phone. Pair again.", "name" to (host?.name ?: tr("The computer")))
      else -> tr("Closed ({code})", "code" to code)
    }
    // Only a rejected token forgets the host.
    if (code == "bad_token") host?.let { store.forgetHost(it.id, hostsKey) }
  }

  private fun pairFailed(error: String) {
    val p = pair ?: return
    pair = p.copy(phase = "failed", code = "", error = error)
    closeSocket()
    events.onChange()
  }

  /** Drops the fallback and any resume socket, and forgets the resume key. */
  private fun dropOthers() {
    resumeKey = ""
    alt?.cancel(); alt = null
    pending?.cancel(); pending = null
    lastRxOf.clear()
  }

  private fun onClose(failure: String?) {
    Log.i("GarnoNia", "link closed: mode=$mode state=$state ble=$ble failure=$failure code=$lastCode")
    // Read before the teardown below clears it.
    val retrying = reclaimHello
    pinger?.cancel(false); pinger = null
    quietSince = 0L
    helloTimer?.cancel(false); reclaimHello = false
    dialAdmit = null; helloSent = false
    ws = null; fxToken = ""; fxPlain = null; fx2Port = 0; dropOthers()

    if (mode == "pair") {
      pair?.takeIf { it.phase != "failed" }?.let { p ->
        pairFailed(if (p.phase == "connecting")
          tr("Couldn’t connect to {address}{reason}.", "address" to p.address, "reason" to if (failure != null) " ($failure)" else "")
        else tr("The connection closed."))
        return
      }
      return
    }

    val previous = state

    // "identity": the certificate no longer matches the pin.
    if (failure == "identity" && !retrying) {
      setState("failed", tr("{name} looks different now. Forget it and pair again.", "name" to (host?.name ?: tr("The computer"))))
    } else if (failure == "identity") {
      setState("idle", tr("Reconnecting…"))
    } else {
      // A paused dial keeps its message empty so it is not reported as an error.
      if (message.isEmpty() && failure != null && lastCode != "paused") message = failure
      // Connected or connecting attempts fall back to idle; a failed state stays failed.
      setState(if (previous == "connected" || previous == "connecting") "idle" else previous, message)
    }
    host?.let { events.onClosed(it, lastCode) }
  }

  private fun closeSocket() {
    pinger?.cancel(false); helloTimer?.cancel(false)
    reclaimHello = false; dialAdmit = null; helloSent = false; val s = ws; ws = null; fxToken = ""; fxPlain = null; fx2Port = 0; dropOthers()
    // State is set directly so onClosed reports "local" exactly once, before the socket closes.
    val was = state == "connected"; if (was) state = "idle"
    s?.close(1000, null)
    if (was) host?.let { events.onClosed(it, "local") }
  }

  fun nudge() { if (pinger != null) runCatching { exec.execute { if (state == "connected") sayIdle(System.currentTimeMillis()) } } }

  /** Marks local activity and runs a heartbeat right away. */
  fun wake() {
    wokeAt = System.currentTimeMillis()
    if (pinger != null) runCatching { exec.execute { beat() } }
  }

  fun connect(h: Host, usbPort: Int = 0, blePort: Int = 0, reclaim: Boolean = false,
              admit: (() -> Boolean)? = null) = run {
    if (admit != null && !admit()) return@run
    parting = false
    val wired = usbPort > 0
    val ble = !wired && blePort > 0
    // Wired wins over Bluetooth when both ports are given; only a network dial can be a reclaim.
    val reclaimDial = reclaim && !wired && !ble
    // A connect repeating the current host, transport and reclaim kind leaves an attempt already
    // in progress alone.
    val same = ws != null && host?.id == h.id && wired == this.wired && ble == this.ble
        && reclaimDial == reclaimHello
    if (same && (state == "connecting" || state == "connected")) return@run
    closeSocket()
    dialAdmit = if (reclaimDial) admit else null
    reclaimHello = reclaimDial
    pair = null; host = h; this.wired = wired; this.ble = ble
    if (wired) open("session", "127.0.0.1", usbPort, h.fp)
    else if (ble) open("session", "127.0.0.1", blePort, h.fp)
    else open("session", h.address, h.port, h.fp)
    setState("connecting", "")
  }

  /** Dials a network socket for a Bluetooth session and resumes the session there if the computer accepts. */
  fun resume(address: String, port: Int) = run {
    val h = host ?: return@run
    // Resume needs a connected Bluetooth session, a resume key from the welcome, and no resume
    // already pending.
    if (state == "connected" && ble && resumeKey.isNotEmpty() && pending == null) {
      pendingAddress = address
      pending = socket("wss://${if (':' in address) "[$address]" else address}:$port", h.fp)
    }
  }

  fun disconnect() {
    parting = true
    run {
      if (state == "connected" || helloSent) raw(msg("bye"))
      closeSocket(); setState("idle", "")
    }
  }

  /** Drops an attempt that is still connecting and has not sent its hello. */
  fun pauseConnecting() = run {
    // Once hello is sent the computer may already hold the session, so such attempts are not
    // paused.
    if (parting || helloSent || state != "connecting") return@run
    lastCode = "paused"
    closeSocket()
    if (state != "idle") setState("idle", "")
  }

  /** `nonce` is a wired offer's nonce; it is sent with pair.start when present. */
  fun startPairing(address: String, port: Int, name: String, nonce: String = "",
                   viaBle: Boolean = false, qr: Boolean = false) = run {
    parting = false; closeSocket(); host = null; wired = false; ble = viaBle; pairNonce = nonce
    // A nonce marks a wired pairing unless the pairing came from a QR code.
    pair = PairState("connecting", address, port, name, wired = nonce.isNotEmpty() && !qr, ble = viaBle, qr = qr)
    // An address that can't make a URL ends the pairing as a refused one does.
    try { open("pair", address, port, null) }
    catch (e: Exception) { pairFailed(tr("Couldn’t connect to {address}{reason}.", "address" to address, "reason" to " (${e.message})")) }
    events.onChange()
  }

  /** Shows a Bluetooth pairing attempt before it has an address. */
  fun pairOpening(name: String) {
    pair = PairState("connecting", "", 0, name, ble = true)
    events.onChange()
  }

  fun pairUnreachable(error: String) = run { pairFailed(error) }

  /** The user confirmed that the shown code matches the computer's. */
  fun confirmCode() = run {
    val p = pair ?: return@run
    if (p.phase != "code" || mode != "pair") return@run
    // Waiting is set before the confirm leaves: pair.ok arrives on the socket's own thread.
    pair = p.copy(phase = "waiting")
    raw(msg("pair.confirm"))
    events.onChange()
  }

  fun cancelPairing() = run {
    val p = pair ?: return@run
    if (mode == "pair" && p.phase != "failed") raw(msg("pair.cancel"))
    pair = null
    if (mode == "pair") closeSocket()
    events.onChange()
  }

  /** Sends a message on the live session. On a quiet link the first send also starts a liveness probe. */
  fun send(m: JSONObject): Boolean {
    val s = ws ?: return false
    if (state != "connected") return false
    // Only the first send on a quiet link starts a probe; later sends wait for it.
    if (quietSince != 0L && probeAt == 0L) probeAt = System.currentTimeMillis()
    return s.send(m.toString())
  }

  /**
   * Pointer and wheel frames, built without a JSONObject.
   *
   * kind: 0 = remote.mm, 1 = remote.wh, 2 = in.mm.
   */
  fun sendMove(kind: Int, a: Double, b: Double, smooth: Boolean): Boolean {
    val s = ws ?: return false
    // NaN and infinity are refused since they cannot be written as JSON numbers.
    if (state != "connected" || !a.isFinite() || !b.isFinite()) return false
    // The shared buffer is locked because sends can come from several threads.
    val text = synchronized(hot) {
      hot.setLength(0)
      when (kind) {
        0 -> { hot.append("{\"t\":\"remote.mm\",\"dx\":"); num(hot, a).append(",\"dy\":"); num(hot, b).append(",\"smooth\":").append(smooth) }
        1 -> { hot.append("{\"t\":\"remote.wh\",\"dx\":"); num(hot, a).append(",\"dy\":"); num(hot, b) }
        2 -> { hot.append("{\"t\":\"in.mm\",\"x\":"); num(hot, a).append(",\"y\":"); num(hot, b) }
        else -> return false
      }
      hot.append('}').toString()
    }
    return s.send(text)
  }

  /** Writes whole values below 10^12 as integers and everything else as a double. */
  private fun num(s: StringBuilder, v: Double): StringBuilder {
    val r = v.toLong()
    // 3.0 is written as 3 and 2.5 as 2.5; values of 10^12 and beyond stay doubles, since the cast
    // clamps large values.
    return if (r.toDouble() == v && r in -999_999_999_999L..999_999_999_999L) s.append(r) else s.append(v)
  }

  /** Bytes queued behind the wire. */
  fun queued(): Long = ws?.queueSize() ?: 0

  // Helpers
  private fun open(m: String, address: String, port: Int, pinFp: String?) {
    mode = m; ourNonce = ""; seenFp = ""; lastCode = null
    // An IPv6 literal needs brackets inside a URL.
    ws = socket("wss://${if (':' in address) "[$address]" else address}:$port", pinFp)
  }

  private fun socket(url: String, pinFp: String?): WebSocket {
    val w = client(pinFp).newWebSocket(Request.Builder().url(url).build(), Listener())
    // The host and port are parsed from the URL; an IPv6 address contains colons and is not
    // recorded.
    Regex("^wss://([^:/]+):(\\d+)").find(url)?.let { endOf[w] = it.groupValues[1] to it.groupValues[2].toInt() }
    return w
  }
  private fun raw(m: JSONObject) { ws?.send(m.toString()) }
  private fun setState(s: String, msgText: String) { state = s; message = msgText; events.onChange() }
}

/** Records the server certificate's fingerprint through [seen] and, when one is pinned, requires it to match. */
fun pinnedClient(pinFp: String?, seen: (String) -> Unit): OkHttpClient {
  val tm = object : X509TrustManager {
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      // Every server certificate's fingerprint is recorded, even on a pinned dial; the pairing
      // code and the new Host's fp are both taken from it.
      val fp = hex(Proto.sha256(chain[0].encoded)); seen(fp)
      // With no pin (pairing) any certificate is accepted, and the pairing code is what ties it
      // to the computer; with a pin, a mismatch fails the TLS handshake and surfaces in
      // onFailure as "identity".
      if (pinFp != null && fp != pinFp) throw CertificateException("identity changed")
    }
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
  }
  val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), null) }
  return OkHttpClient.Builder()
    .socketFactory(NoDelaySockets)
    .sslSocketFactory(ctx.socketFactory, tm)
    .hostnameVerifier { _, _ -> true }
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .build()
}
