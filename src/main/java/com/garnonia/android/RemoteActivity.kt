package com.garnonia.android

import android.app.Activity
import android.os.Bundle
import org.json.JSONObject

/** The Remote's pad page (WebHost) on its own screen; the Remote counts as open while it shows.
 *  Extra mode names the panel it opens on: pad (the notification's "Touchpad", the Mouse page) the touchpad,
 *  keys (the Keyboard page) the keys. */
class RemoteActivity : Activity() {
    private lateinit var host: WebHost
    private val core get() = Core.get(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        host = WebHost(this, "pad.html", core)
        setContentView(host.view)
        // The stored settings as the page takes them ("opts"); otherwise it opens on the last panel.
        val s = core.store
        val panel = mapOf("pad" to "touchpad", "keys" to "keys")[intent.getStringExtra("mode")]
        val layout = if (panel != null) """{"panel":"$panel"}""" else s.prefsString("remote.layout", "{}")
        host.post(msg("opts", "speed" to core.remote.speed.toDouble(), "tap" to core.remote.tapClick,
            "pad" to JSONObject(s.prefsString("remote.pad", "{}")), "layout" to layout))
    }

    override fun onResume() { super.onResume(); core.remote.active = true }
    override fun onPause() { core.remote.active = false; super.onPause() }
    override fun onDestroy() { host.destroy(); super.onDestroy() }
}
