/*
 * Reads a pairing link handed to this activity as its intent data, checks its id, port and address
 * list, and asks Core to connect on its background executor. The result comes back on the UI
 * thread as a toast, and then MainActivity replaces this screen in a fresh task. The companion's
 * open lets other code route arbitrary text here, launching the activity only for a URI with the
 * expected scheme and host.
 */
package com.garnonia.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/** Opens a `garnonia://pair` link. */
class QrActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val u = intent?.data
        // A missing parameter becomes an empty string, and each one is cut to at most 64
        // characters.
        val id   = (u?.getQueryParameter("id") ?: "").take(64)
        // An absent or non-numeric port becomes 0, which the range check below rejects.
        val port = u?.getQueryParameter("p")?.toIntOrNull() ?: 0
        val ips  = (u?.getQueryParameter("a") ?: "").split(',')
            .map { it.trim() }.filter { it.matches(Regex("[0-9a-fA-F.:]{3,45}")) }.take(6)
        val key  = (u?.getQueryParameter("k") ?: "").take(64)
        val token = (u?.getQueryParameter("n") ?: "").take(64)
        if (u?.scheme != "garnonia" || id.isEmpty() || ips.isEmpty() || port !in 1..65535) {
            Toast.makeText(this, tr("That isn\u2019t a GarnoNia pairing code"), Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // A failure to start the service is swallowed so pairing still goes ahead.
        runCatching { TwinService.start(this) }
        val core = Core.get(this)
        // connectQr blocks, so it runs on the background executor and only the toast and
        // navigation return to the UI thread.
        core.bg.execute {
            val ok = core.connectQr(id, ips, port, key, token)
            runOnUiThread {
                Toast.makeText(this,
                    if (ok) tr("Pairing with {name}. Allow it there.", "name" to token.ifEmpty { tr("your computer") })
                    else tr("Can\u2019t reach {name}. Is the phone on the same Wi-Fi?", "name" to token.ifEmpty { tr("the computer") }),
                    Toast.LENGTH_LONG).show()
                // Drop into the app instead of leaving a dead screen behind.
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
    }

    companion object {
        /** If [text] is a `garnonia://pair` link, open it and report that it was handled. */
        fun open(ctx: Context, text: String): Boolean {
            // Text that fails to parse is treated as not a pairing link.
            val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return false
            if (uri.scheme != "garnonia" || uri.host != "pair") return false
            ctx.startActivity(Intent(ctx, QrActivity::class.java).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }
    }
}
