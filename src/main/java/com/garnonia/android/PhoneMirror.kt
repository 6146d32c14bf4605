package com.garnonia.android

import org.json.JSONObject

/** The mirror wanted / state protocol: tells the desk when the screen is being
 *  mirrored, whether we are still waiting for the capture to start, and a
 *  failure. State flows back as phone.mirror.state {on, waiting, error, w, h,
 *  sw, sh, key}; the mirroring itself lives in SoundService.running. */
class PhoneMirror(core: Core) : Feature(core) {
    /** The mirror quality as the desk asked for it. */
    @Volatile var maxSize = 0; private set
    @Volatile var wanted = false; private set
    @Volatile var key = ""; private set
    @Volatile var bitrate = 8_000_000; private set
    @Volatile var fps = 60; private set
    @Volatile var error = ""; private set
    /** Sent as w, h, sw, sh in phone.mirror.state. */
    @Volatile var size = intArrayOf(0, 0, 0, 0)
    val on get() = SoundService.running?.screenOn == true

    override fun onClosed() {
        // A closed session drops the mirror request.
        want(false, "")
    }

    override fun onMessage(t: String, m: JSONObject): Boolean {
        if (t != "phone.mirror.want") return false
        val on = m.optBoolean("on")
        // A sync request only asks the running capture to resync its frame.
        if (on && m.optBoolean("sync")) {
            SoundService.running?.syncFrame()
            return true
        }
        if (on) {
            // The desk's values are clamped to working ranges. Missing fields fall back to 8
            // Mbit/s, 60 fps and no size limit (0). The quality is kept only on a request to turn
            // the mirror on.
            maxSize = m.optInt("maxSize", 0).coerceIn(0, 4096); bitrate = m.optInt("bitrate", 8_000_000).coerceIn(500_000, 40_000_000); fps = m.optInt("fps", 60).coerceIn(10, 60)
        }
        // The key is cut to 64 characters so the desk cannot make it grow without bound.
        want(on, m.optString("key").take(64))
        return true
    }

    /** A new key for a mirror that is already wanted restarts the running
     *  capture under that key. */
    private fun want(on: Boolean, k: String) {
        // The key is set here before the early return below, so the restarted capture and the
        // state message both carry the new key.
        if (on && k.isNotEmpty() && k != key && wanted) {
            key = k
            SoundService.running?.restartScreen()
        }
        // A repeated request still gets an answer, so the desk learns the current state.
        if (on == wanted) { tell(); return }
        wanted = on
        // Turning off keeps the old key, so a later new key can be told apart from it.
        if (on) key = k
        error = ""
        Capture.changed(core)
        tell()
        core.changed()
    }

    /** A mirror that starts clears an earlier failure, and reports the state to the desk. */
    fun ok() = failed("")

    /** Reports a mirror failure to the desk. */
    fun failed(why: String) { error = why; tell(); core.changed() }

    fun tell() {
        if (!core.link.connected) return
        // The array is read once, so all four values in the message come from the same array.
        val size = this.size
        // Waiting means the mirror is wanted but the service has not started yet.
        core.send(msg("phone.mirror.state", "on" to on, "waiting" to (wanted && SoundService.running == null),
            "error" to error, "w" to size[0], "h" to size[1], "sw" to size[2], "sh" to size[3], "key" to key))
    }
}
