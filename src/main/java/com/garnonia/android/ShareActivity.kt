/*
 * Receives share intents and routes them in a fixed order. With no host and a connected peer, a
 * plain share goes to the peer; otherwise, with a host, content goes there as a URL to open, as
 * clipboard text, or as files. The mode comes from the component class name suffix and the intent
 * action. Every path calls finish() within onCreate. File description and sending run on core.bg,
 * and the result toast is posted back with runOnUiThread.
 */
package com.garnonia.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.IntentCompat

/** Incoming share target. Shared files and text go to the connected
 *  computer, links can be opened there. The activity finishes right
 *  away; sending continues in the background. */
class ShareActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val core = Core.get(this)
        // The activity is reached under several component names, and the class name suffix selects
        // the mode. A null intent or component makes both flags false.
        val copyToComputer = intent?.component?.className?.endsWith("CopyToComputer") == true
        val openOnComputer = intent?.component?.className?.endsWith("OpenOnComputer") == true
        val host = core.host

        // No host but a connected peer on a plain share: hand it to the peer.
        if (host == null && !copyToComputer && !openOnComputer && core.peer.connected) {
            // Only SEND and SEND_MULTIPLE carry streams; any other action yields no URIs.
            val uris: List<Uri> = when (intent?.action) {
                Intent.ACTION_SEND_MULTIPLE ->
                    IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
                Intent.ACTION_SEND ->
                    listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
                else -> emptyList()
            }
            val text = intent?.getStringExtra(Intent.EXTRA_TEXT)
            // Text goes to the peer's clipboard only when no file came with it; when files are
            // present, the text is ignored.
            if (uris.isEmpty() && !text.isNullOrEmpty()) {
                core.peer.clipOut(text)
                toast(tr("Copied on {name}", "name" to core.peer.peerName))
            } else {
                // runCatching means a URI that cannot be granted does not abort the loop or the
                // share.
                uris.forEach { runCatching { grantUriPermission(packageName, it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
                // With neither files nor text, nothing is sent and no toast appears, but the
                // activity still finishes.
                if (uris.isNotEmpty()) {
                    core.peer.sendUris(uris)
                    toast(tr("Sending {items} to {name}", "items" to trCount(uris.size, "item"), "name" to core.peer.peerName))
                }
            }
            finish()
            return
        }

        // Also reached for the CopyToComputer and OpenOnComputer entries when there is no host,
        // even if a peer is connected.
        if (host == null) {
            toast(tr("Not connected. Open GarnoNia to connect to your computer."))
            finish()
            return
        }

        // Shared text and link are opened on the computer.
        if (openOnComputer) {
            // Joins EXTRA_TEXT and the data URI with a space; either one may be missing. A
            // non-null result from pushUrl is shown as the toast in place of the success text.
            val text = listOfNotNull(intent?.getStringExtra(Intent.EXTRA_TEXT), intent?.dataString).joinToString(" ")
            val blocked = core.rezume.pushUrl(text)
            toast(blocked ?: tr("Opening on {name}", "name" to host.name))
            finish()
            return
        }

        // EXTRA_TEXT is read only for a single SEND that has no stream; text on SEND_MULTIPLE is
        // ignored.
        val uris = ArrayList<Uri>()
        when (intent?.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uris.addAll(it) }
            Intent.ACTION_SEND -> {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uris.add(it) }
                // Text share with no file goes to the computer's clipboard.
                if (uris.isEmpty()) {
                    val text = intent?.getStringExtra(Intent.EXTRA_TEXT)
                    if (!text.isNullOrEmpty()) {
                        core.clip.sendText(text)
                        toast(tr("Copied on {name}", "name" to host.name))
                        finish()
                        return
                    }
                }
            }
        }
        // Nothing to send, for example an unknown action or empty extras, ends without a toast.
        if (uris.isEmpty()) { finish(); return }
        uris.forEach { runCatching { grantUriPermission(packageName, it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        core.bg.execute {
            val sources = core.files.describe(uris)
            // copyToComputer puts the files on the computer's clipboard through fclip; otherwise
            // they go out through files.send with the "send" mode.
            val ok = if (copyToComputer) core.fclip.copy(sources) else core.files.send(sources, "send")
            runOnUiThread {
                // The count comes from what describe returned, not from uris.size.
                toast(if (!ok) tr("Couldn’t send to {name}", "name" to host.name)
                      else if (copyToComputer) tr("Copied for {name}. Paste on it with ⌃⌥V", "name" to host.name)
                      else tr("Sending {items} to {name}", "items" to trCount(sources.size, "item"), "name" to host.name))
            }
        }
        finish()
    }

    /**
     * Uses applicationContext because the activity has usually finished by the time the background
     * send posts its toast.
     */
    private fun toast(t: String) = Toast.makeText(applicationContext, t, Toast.LENGTH_SHORT).show()
}
