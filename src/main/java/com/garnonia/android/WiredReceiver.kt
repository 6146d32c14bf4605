package com.garnonia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the "open the wired control link" broadcast. Only acted on while
 * the app runs in the background or its UI is shown.
 */
class WiredReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val host = intent.getStringExtra("host") ?: return
        val port = intent.getIntExtra("port", 0)
        // A missing port reads as 0 and is rejected. Only 1 to 65535 pass.
        if (port <= 0 || port > 65535) return
        val core = Core.get(ctx)
        if (!core.background && !MainActivity.shown) return
        runCatching { TwinService.start(ctx) } // start the service; failures are ignored
        // A missing nonce or name becomes an empty string, and the name is cut to 64 characters.
        core.connectWired(host, port, intent.getStringExtra("nonce") ?: "", intent.getStringExtra("name")?.take(64) ?: "")
    }
}
