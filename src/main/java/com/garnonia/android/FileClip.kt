package com.garnonia.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Shared file clipboard. The computer offers what it copied (`fclip.offer`); the phone fetches it onto the
 * Android clipboard or into storage on request (`fclip.paste`). The phone can offer its own files the same
 * way, and the computer then asks for them with `fclip.paste`. `fclip.key` is the keyboard's paste action. */
class FileClip(core: Core) : Feature(core) {
    /**
     * Metadata of the computer's current offer; `at` is the phone's clock when the offer arrived,
     * not the computer's.
     */
    data class Offer(val id: String, val names: List<String>, val files: Int, val bytes: Long, val at: Long)

    @Volatile
    var incoming: Offer? = null
        private set
    @Volatile
    var ours: Pair<String, List<Files.Item>>? = null
        private set
    @Volatile
    var status = ""
        private set

    private val clipDir get() = File(core.ctx.cacheDir, "clip")

    override fun onMessage(t: String, m: JSONObject): Boolean { return when (t) {
        "fclip.offer" -> {
            val a = m.optJSONArray("items") ?: return true // no item list: ignore the offer
            // Caps the offer at 1000 names of 200 characters each, so a huge item list can't bloat
            // memory or the notification.
            val names = (0 until a.length().coerceAtMost(1000)).map { a.getJSONObject(it).optString("name").take(200) }
            val offer = Offer(m.optString("id"), names, m.optInt("files"), m.optLong("bytes"), System.currentTimeMillis())
            // An offer without an id could never be fetched or withdrawn, so it's dropped before
            // it replaces the current one.
            if (offer.id.isEmpty()) return true
            incoming = offer
            Notify.fclipOffer(core.ctx, core.host?.name ?: tr("your computer"), "${describe(offer)} · ${size(offer.bytes)}", offer.id)
            true
        }
        "fclip.gone" -> { if (incoming?.id == m.optString("id")) { incoming = null; Notify.cancelFclip(core.ctx) }; true }
        "fclip.key" -> {
            // Paste action from the keyboard: fetch the current offer onto the clipboard.
            if (m.optString("action") == "paste") incoming?.let { fetch(it.id, false) }
            true
        }
        "fclip.paste" -> { // the computer asks for the files we offered
            // With nothing offered the request is simply ignored.
            val (id, items) = ours ?: return true
            // A stale id gets `fclip.gone` back, so the computer stops waiting for files we no
            // longer offer.
            if (m.optString("id") != id) {
                core.send(msg("fclip.gone", "id" to m.optString("id")))
                return true
            }
            core.files.send(items, "paste", id)
            true
        }
        else -> return false
    }.also { core.changed() } }

    /**
     * When the link closes the offer can no longer be fetched, so its notification goes too.
     */
    override fun onClosed() { if (incoming != null) Notify.cancelFclip(core.ctx); incoming = null }

    private fun describe(o: Offer) = if (o.names.size == 1) o.names[0] else tr("{count} items", "count" to o.names.size)

    /** Fetches the offer with this [id]: onto the Android clipboard, or with [save] into the library. */
    fun fetch(id: String, save: Boolean) {
        val o = incoming
        // The id check stops a tap on an old notification from fetching a newer offer under the
        // old id.
        if (o == null || o.id != id || !core.link.connected) {
            // Nothing to copy any more (no offer, offer was replaced, or the link is down).
            Notify.fclipReady(core.ctx, tr("Nothing to copy any more"), tr("Copy the files again on your computer."), null)
            return
        }
        val from = core.host?.name ?: tr("your computer")

        // A save ends with the usual notification of where the files landed, and the offer's own goes.
        if (save) core.files.expect(id, Files.Target(toDownloads = true, where = "Download/GarnoNia") { b ->
            status = ""; if (b.ok && incoming?.id == id) incoming = null; Notify.cancelFclip(core.ctx)
        })
        else {
            val dir = File(clipDir, id)
            // The id comes from the computer; this rejects ids such as "../x" or "a/b" that would
            // resolve outside `clipDir`.
            if (dir.canonicalFile.parentFile != clipDir.canonicalFile) {
                Notify.fclipReady(core.ctx, tr("Nothing to copy any more"), tr("Copy the files again on your computer."), null)
                return
            }
            // Clears out `clipDir`, then creates this offer's folder in it.
            dir.also { clipDir.deleteRecursively(); it.mkdirs() }
            // The offer `o` is captured now, so the completion describes what was asked for even
            // if `incoming` changes meanwhile.
            core.files.expect(id, Files.Target(toDownloads = false, dir = dir) { onCopied(o, it, from) })
        }
        status = if (save) tr("Saving {what}…", "what" to describe(o)) else tr("Copying {what}…", "what" to describe(o))
        core.send(msg("fclip.paste", "id" to id)) // asks the computer to send the files
        Notify.fclipProgress(core.ctx, if (save) tr("Saving {what} from {from}", "what" to describe(o), "from" to from) else tr("Copying {what} from {from}", "what" to describe(o), "from" to from), -1)
        core.changed()
    }

    /** Puts the finished batch on the Android clipboard and notifies with a share intent for it. */
    private fun onCopied(o: Offer, b: Files.Batch, from: String) {
        // An empty batch counts as a failure, since `newUri` below needs at least one placed file.
        if (!b.ok || b.placed.isEmpty()) {
            // Say what happened instead of leaving a "Copying…" text sitting forever.
            status = tr("Copy failed")
            Notify.fclipReady(core.ctx, tr("Couldn’t copy {what}", "what" to describe(o)), tr("Not everything arrived from {from}.", "from" to from), null)
            return
        }
        val resolver = core.ctx.contentResolver
        val clip = ClipData.newUri(resolver, describe(o), b.placed.first().first)
        b.placed.drop(1).forEach { clip.addItem(resolver, ClipData.Item(it.first)) }
        val cm = core.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(clip)

        status = tr("{what} copied", "what" to describe(o))
        // One file goes out as a normal send, several as a multiple send.
        val share = if (b.placed.size == 1)
            Intent(Intent.ACTION_SEND).setType(b.placed.first().second ?: "*/*")
                .putExtra(Intent.EXTRA_STREAM, b.placed.first().first)
        else Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(b.placed.map { it.first }))
        // Lets the receiving app read the content URIs without holding its own permission on them.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Notify.fclipReady(core.ctx, tr("{what} copied", "what" to describe(o)), tr("Paste it in any app, or share it."), share)
        // Cleared only on success, so after a failed copy the same offer can be fetched again; a newer
        // offer that came meanwhile stays.
        if (incoming?.id == o.id) incoming = null
        core.changed()
    }

    fun copy(items: List<Files.Item>): Boolean {
        if (!core.link.connected || items.isEmpty()) return false
        val id = UUID.randomUUID().toString()
        // Withdraws the previous offer before replacing it, so the computer can't ask for it any
        // more.
        ours?.let { core.send(msg("fclip.gone", "id" to it.first)) }
        ours = id to items
        val names = items.map { JSONObject().put("name", it.name).put("dir", false).put("size", it.size) }
        core.send(msg("fclip.offer", "id" to id, "items" to jsonArray(names), "files" to items.size, "bytes" to items.sumOf { it.size }))
        core.changed()
        return true
    }

    /** Human-readable byte count: plain bytes under 1 KB, KB and MB with one decimal, GB with two. */
    companion object {
        fun size(n: Long) = when {
            // Thresholds are powers of 1024; e.g. 1536 gives "1.5 KB", 1073741824 gives "1.00 GB".
            n < 1024 -> "$n B"
            n < 1048576 -> "%.1f KB".format(n / 1024.0)
            n < 1073741824 -> "%.1f MB".format(n / 1048576.0)
            else -> "%.2f GB".format(n / 1073741824.0)
        }
    }
}
