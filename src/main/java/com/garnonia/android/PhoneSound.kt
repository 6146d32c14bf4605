package com.garnonia.android

import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** The phone sound protocol: the desk asks for the phone's audio and this
 *  feature keeps track of the request. The stream itself runs in
 *  SoundService.running. State flows back as phone.sound.state {on, waiting,
 *  error, codec}. */
class PhoneSound(core: Core) : Feature(core) {
    @Volatile var wanted = false; private set
    @Volatile var error = ""; private set
    val on get() = SoundService.running?.soundOn == true
    val waiting get() = wanted && !on

    /** A closed session drops the sound request. */
    override fun onClosed() { want(false) }

    override fun onMessage(t: String, m: JSONObject): Boolean {
        if (t != "phone.sound.want") return false
        want(m.optBoolean("on"))
        return true
    }

    private fun want(on: Boolean) {
        // Repeated requests change nothing and send nothing, unlike the mirror, which answers
        // them.
        if (on == wanted) return
        wanted = on
        error = ""
        // Capture is told first, so it can start or stop the service before the state is reported.
        Capture.changed(core)
        tell()
        core.changed()
    }

    /** Starts the stream by opening SoundActivity in a new task. */
    fun start(ctx: Context) {
        ctx.startActivity(Intent(ctx, SoundActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Stops the running sound service. */
    fun stop() { SoundService.stop(core.ctx) }

    /**
     * Clearing the error also reports the current state to the desk.
     */
    fun ok() = failed("")

    fun failed(why: String) { error = why; tell(); core.changed() }

    fun tell() {
        if (!core.link.connected) return
        // The codec is empty while no service is running.
        core.send(msg("phone.sound.state", "on" to on, "waiting" to (wanted && SoundService.running == null), "error" to error,
            "codec" to (SoundService.running?.codec ?: "")))
    }
}
