package com.garnonia.android

import android.content.Intent
import android.provider.Settings

import org.json.JSONObject

/** Screen sharing from the computer: sends the viewing policy, starts and stops the share,
 *  forwards stream messages into the viewer page, and opens the viewer or posts a
 *  notification when a share starts remotely. */
class Screen(core: Core) : Feature(core) {
    @Volatile var state: JSONObject? = null; private set
    @Volatile var size: Pair<Int, Int>? = null; private set
    @Volatile var viewing = false; private set
    @Volatile var autoOpened = false; private set

    val sharing get() = state?.optBoolean("on") == true
    val mode get() = state?.optString("mode") ?: ""
    /**
     * A missing "remote" key counts as allowed, as does having no state at all.
     */
    val remote get() = state?.optBoolean("remote", true) ?: true
    val displayId get() = state?.optString("displayId") ?: ""
    val displays get() = state?.optJSONArray("displays")?.let { a ->
        (0 until a.length().coerceAtMost(8)).mapNotNull { a.optJSONObject(it)?.let { d ->
            // Cap every host string: ids must be 1..16 chars, names are cut to 60.
            val id = d.optString("id"); if (id.isEmpty() || id.length > 16) null else
                MacDisplay(id, d.optString("name").take(60), d.optInt("w"), d.optInt("h")) }
        }.distinctBy { it.id }
    } ?: emptyList()

    private var host: WebHost? = null
    private var lastInfo: JSONObject? = null
    // Viewport held while the link is on BLE; the policy is sent once wifi arrives.
    @Volatile private var waitWifi: Pair<Int, Int>? = null

    // Did WE start the current share? Only those get stopped on leave.
    private var startedByUs = false
    private var wantStart = false

    /** Viewer options: sound, pacing, computer name, touch mode, pointer speed, tap, pen. */
    fun opts() = msg("opts",
        "sound" to core.store.flag("screen.sound", false),
        "pacing" to (if (core.store.flag("screen.smooth", false)) "smooth" else "fast"),
        "name" to (core.host?.name ?: "the computer"),
        "touch" to (if (core.store.flag("screen.touchpad", true)) "pad" else "direct"),
        "speed" to core.remote.speed.toDouble(), "tap" to core.remote.tapClick,
        "pen" to core.store.flag("screen.pen", true), "penFast" to core.store.flag("screen.penFast", false))
    fun repost() { host?.post(opts()) }
    fun setOpt(key: String, on: Boolean) { core.store.setFlag(key, on); host?.post(opts()); core.changed() }

    @Volatile var inputOn = true; private set

    fun attach(h: WebHost, w: Int, hpx: Int) {
        host = h; viewing = true
        // Options first, then the last stream info and state snapshot.
        h.post(opts()); lastInfo?.let { h.post(it) }; state?.let { h.post(it) }
        Notify.cancelScreen(core.ctx)   // they're in — the arrival notification is answered
        // Over BLE, hold the viewport and ask the network for wifi; the policy is sent in onWifi.
        if (core.link.ble) {
            // Returns without sending a policy or starting the share; both happen in onWifi once
            // wifi is up.
            waitWifi = w to hpx; core.net.need("screen"); core.changed(); return
        }
        policy(w, hpx)
    }

    /** A new link while viewing gets the viewer's policy, and the start it defers, as on first view. */
    override fun onWelcome(host: Host) { this.host?.let { attach(it, it.view.width, it.view.height) } }

    /** The pane changed size — send the new viewport, or hold it while on BLE. */
    fun resize(h: WebHost, w: Int, hpx: Int) {
        // A page that has been replaced or detached can still report sizes; those are dropped, as
        // are zero or negative viewports.
        if (host !== h || !viewing || w <= 0 || hpx <= 0) return   // a detached page's last act
        if (core.link.ble) { waitWifi = w to hpx; return }
        core.send(msg("screen.policy", "accept" to true, "width" to w, "height" to hpx))
    }

    /** Accept the video at a viewport and start the share if needed. */
    private fun policy(w: Int, hpx: Int) {
        core.send(msg("screen.policy", "accept" to true, "width" to w, "height" to hpx))
        // Without a known state, defer the start until screen.state arrives (see onMessage).
        if (state == null) wantStart = true else startIfNeeded()
        core.changed()
    }

    /** Wifi arrived: if this screen is waiting on it, send the held policy now. */
    fun onWifi() {
        val p = waitWifi ?: return
        // Cleared before use so a second wifi event can't send the same policy twice.
        waitWifi = null
        val (w, h) = p
        // The policy is sent off the calling thread; if the viewer closed while waiting for wifi,
        // detach already cleared the held viewport and nothing is sent.
        if (viewing) core.bg.execute { policy(w, h) }
    }

    /** Start the share on first view, only when it isn't on yet and remote control is allowed. */
    private fun startIfNeeded() {
        // Cleared first so a deferred start runs at most once, even when it decides not to start.
        wantStart = false
        if (!viewing || sharing || !remote) return
        startedByUs = true
        val id = displayId
        // Ask for the current display by id when it is among the advertised ones;
        // otherwise start with a picked mode.
        if (id.isNotEmpty() && displays.any { it.id == id }) control(true, displayId = id)
        else control(true, mode = pickMode())
    }

    /** Prefers "mirror"; otherwise the first advertised mode, falling back to "mirror". */
    private fun pickMode(): String {
        // With no modes list, "mirror" is assumed; an empty list also falls back to "mirror".
        val m = state?.optJSONArray("modes") ?: return "mirror"
        val all = (0 until m.length()).map { m.optString(it) }
        return if ("mirror" in all) "mirror" else all.firstOrNull() ?: "mirror"
    }

    /** A remote start while not viewing — open the viewer when drawing over other apps is
     *  allowed and the launch works, otherwise post a notification. */
    private fun autoOpen() {
        if (viewing) return
        // Set even when only a notification is posted, and reset on detach.
        autoOpened = true
        // The launch needs overlay permission to come to the front from the background; a thrown
        // launch also falls back to the notification.
        val ok = Settings.canDrawOverlays(core.ctx) && runCatching {
            core.ctx.startActivity(Intent(core.ctx, ViewerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        if (!ok) Notify.screen(core.ctx, core.host?.name ?: tr("Your computer"))
    }

    /** Leaving the viewer — declines the video and stops the share only if we started it. */
    fun detach(h: WebHost) {
        if (host !== h) return
        host = null; viewing = false; size = null
        // Releases the wifi request made in attach; the held viewport is dropped so a late wifi
        // event sends nothing.
        wantStart = false; waitWifi = null; core.net.release("screen")
        // With no link, neither the decline nor the stop can be sent, and ownership is still
        // cleared below.
        if (core.link.connected) {
            core.send(msg("screen.policy", "accept" to false))
            // Only a share this side started is stopped; a share started on the computer keeps
            // running after the viewer closes.
            if (startedByUs && sharing) control(share = false)
        }
        startedByUs = false; autoOpened = false; core.changed()
    }

    /** The page reports the playing stream's size. */
    fun playing(w: Int, h: Int) { size = w to h; core.changed() }

    /** Start sharing in the given mode. */
    fun pick(mode: String) = control(share = true, mode = mode)
    /** Stop sharing and close. */
    fun end() { if (core.link.connected && sharing) control(share = false, close = true) }

    /** Share another display; the id must be among the advertised ones. */
    fun pickDisplay(id: String) {
        if (id.isEmpty() || displays.none { it.id == id }) return
        control(share = true, displayId = id)
    }
    /** Tell the page and the host view to show or hide the keyboard. */
    fun keyboard(on: Boolean) { host?.post(msg("keyboard", "on" to on)); host?.keyboard(on) }

    fun control(share: Boolean? = null, mode: String? = null, close: Boolean = false,
                displayId: String? = null) {
        val m = msg("screen.ctl")
        if (share != null) m.put("share", share)
        if (mode != null) m.put("mode", mode)
        if (close) m.put("close", true)
        if (displayId != null) m.put("displayId", displayId)
        // Any stop request clears ownership, so a later leave won't send a second stop for a share
        // that is already ending.
        if (share == false) startedByUs = false
        core.send(m)
    }

    /**
     * A closed link invalidates the stored state and stream info, so the next attach waits for a
     * fresh screen.state before starting anything.
     */
    override fun onClosed() { Notify.cancelScreen(core.ctx); state = null; lastInfo = null; startedByUs = false; host?.post(msg("stream.stop")) }

    override fun onMessage(t: String, m: JSONObject): Boolean = when (t) {
        // The computer's screen state — forwarded to the viewer; a remote start opens it.
        "screen.state" -> {
            // The new state is stored before the checks below, so startIfNeeded reads the fresh
            // sharing and display values.
            val was = state; state = m; host?.post(m)
            val on = m.optBoolean("on")
            // Auto-open fires only on an off-to-on edge seen after a first state, so the very
            // first snapshot after connecting never opens the viewer even if a share is already
            // on.
            if (was != null && !was.optBoolean("on") && on && !viewing && !startedByUs) autoOpen()
            if (!on) Notify.cancelScreen(core.ctx)
            // A start deferred in policy() fires once the state is known.
            if (wantStart) startIfNeeded()
            core.changed(); true
        }
        "stream.info" -> { lastInfo = m; host?.post(m); true }
        "stream.input" -> { inputOn = m.optBoolean("on", true); core.changed(); true }
        // Forward the WebRTC handshake and stream stop into the open page.
        "rtc.offer", "rtc.ice", "stream.stop" -> { host?.post(m); true }
        else -> false
    }
}
