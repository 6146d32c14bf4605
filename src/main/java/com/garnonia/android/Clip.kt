package com.garnonia.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Clipboard sync with the peer:
 *
 *  1. POLICY. Each side announces whether it accepts clipboard text and
 *     pictures from the other.
 *  2. TEXT. Up to 256 KB, sent as one message.
 *  3. PICTURES. An image is converted to PNG if needed (<= 10 MB), split into
 *     parts of 256 KB (base64 in the message) and sent one after another.
 *     Incoming parts are reassembled on a worker thread; a transfer that takes
 *     longer than a minute is dropped.
 */
class Clip(core: Core) : Feature(core) {

    data class Item(val dir: String, val text: String, val picture: Uri? = null)

    private val main = Handler(Looper.getMainLooper())

    private val cm: ClipboardManager
        get() = core.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Recent clips (newest first), pictures with their URIs; each is also added to core.history (a picture by its label). */
    val history = ArrayDeque<Item>()

    /** Does the OTHER side want our clipboard? (learned from its policy) */
    @Volatile
    var peerAccepts = false
        private set

    @Volatile
    var peerImages = false
        private set

    /** Id of the picture being sent; clearing it cancels that transfer. */
    @Volatile
    private var outId = ""

    // Deduplication fences so a clip we just wrote never gets echoed back.
    @Volatile
    var lastIn: String? = null
        private set

    @Volatile
    var lastOut: String? = null
        private set

    init {
        // The listener is registered on the main thread.
        core.ctx.mainExecutor.execute {
            cm.addPrimaryClipChangedListener {
                if (core.sync.get("clipboard", "out")) sendCurrent(false)
            }
        }
    }

    val picturesOn get() = core.store.flag("clip.images", false)

    fun setPictures(v: Boolean) {
        core.store.setFlag("clip.images", v)
        sendPolicy()
        core.changed()
    }

    /** Image clips also need a connection that is not over BLE. */
    val canSendPictures get() = picturesOn && peerImages && core.sync.get("clipboard", "out") && core.link.connected && !core.link.ble

    // --- policy ----------------------------------------------------------

    /** Tell the peer whether we accept its clipboard text and pictures. */
    fun sendPolicy() {
        val open = core.sync.get("clipboard", "in")
        // Pictures are announced as accepted only when text is accepted too.
        core.send(msg("clip.policy", "accept" to open, "images" to (open && picturesOn)))
    }

    override fun onWelcome(host: Host) {
        // Peer permissions reset until its new policy arrives, so nothing is sent automatically on
        // a fresh connection.
        peerAccepts = false
        peerImages = false
        sendPolicy()
    }

    override fun onClosed() {
        peerAccepts = false
        peerImages = false
        outId = ""
        pics.execute { inPic = null }
    }

    // --- outgoing --------------------------------------------------------

    /** Send whatever is on the clipboard right now (text, shared HTML text, or an image). */
    fun sendCurrent(force: Boolean): Boolean {
        val clip = runCatching { cm.primaryClip }.getOrNull()
        if (clip == null || clip.itemCount <= 0) return false
        val item = clip.getItemAt(0)

        // Only clips with neither plain nor HTML text are treated as URI or image clips.
        if (item.text == null && item.htmlText == null) {
            val uri = item.uri ?: return false
            val mime = clip.description.takeIf { it.mimeTypeCount > 0 }?.getMimeType(0)
                ?: core.ctx.contentResolver.getType(uri) ?: ""
            // Pictures shared through our own FileProvider came from the peer.
            if (!mime.startsWith("image/") || uri.authority == core.ctx.packageName + ".files" || !canSendPictures) return false
            pics.execute {
                val png = runCatching { toPng(core.ctx.contentResolver, uri, mime, -1L) }
                    .onFailure { Log.w(TAG, "clipboard picture: ${it.message}") }.getOrNull()
                    ?: return@execute
                sendPicture(png, false, uri)
            }
            return true
        }
        val text = runCatching { item.coerceToText(core.ctx)?.toString() }.getOrNull() ?: return false
        return sendText(text, force)
    }

    /** @param force true = user-initiated; false = automatic watcher (dedupe, and only if the peer accepts). */
    fun sendText(text: String, force: Boolean = true): Boolean {
        // The text always goes to core.peer, even when it is not sent below.
        runCatching { core.peer.clipOut(text) }
        if (!core.link.connected || text.isEmpty()) return false
        // The automatic watcher skips text we just sent or just received, so text written by
        // receiveText does not bounce back to the peer.
        if (!force && (text == lastOut || text == lastIn)) return false
        if (text.toByteArray().size > MAX_CLIP_BYTES) return false
        if (!force && !peerAccepts) return false // the peer does not accept clipboard text
        // A new text clip cancels any picture still being sent.
        outId = ""
        lastOut = text
        // Clearing the inbound fence lets the peer's earlier text be sent again later if the user
        // copies it again.
        lastIn = null // a real new clip replaces the inbound fence
        remember(Item("out", text, null))
        core.send(msg("clip", "text" to text))
        core.changed()
        return true
    }

    fun sendPicture(p: Png, shot: Boolean, uri: Uri? = null): Boolean {
        if (!canSendPictures || p.bytes.size > MAX_IMAGE_BYTES) return false
        val id = Proto.randomHex(8)
        outId = id

        // Ceiling division: 600,000 bytes gives 3 parts, the last one 75,712 bytes.
        val parts = (p.bytes.size + IMAGE_PART_BYTES - 1) / IMAGE_PART_BYTES
        // A transfer stays live only while its own id is current; any writer setting outId to ""
        // or starting a new picture ends it.
        fun live() = outId == id && canSendPictures
        val head = msg("clip.image", "id" to id, "w" to p.w, "h" to p.h, "bytes" to p.bytes.size, "parts" to parts)
        if (shot) head.put("shot", true)
        core.send(head)
        // Wait while more than 512 KB is queued on the link; stop once the
        // transfer is cancelled or pictures can no longer be sent.
        for (i in 0 until parts) {
            // Back-pressure keeps at most about 512 KB queued on the link. The cancel check inside
            // the wait lets a new clip or a disconnect stop a picture stuck behind a slow link.
            while (core.link.queued() > 512 * 1024) {
                if (!live()) return false
                Thread.sleep(10)
            }
            if (!live()) return false
            val off = i * IMAGE_PART_BYTES
            val n = minOf(IMAGE_PART_BYTES, p.bytes.size - off)
            core.send(
                msg(
                    "clip.image.part",
                    "id" to id,
                    "i" to i,
                    "data" to Base64.encodeToString(p.bytes, off, n, Base64.NO_WRAP)
                )
            )
        }
        // Only clear the id if no newer transfer has replaced it in the meantime.
        if (outId == id) outId = ""
        remember(Item("out", "${if (shot) tr("Screenshot") else tr("Picture")} · ${p.w} × ${p.h}", uri))
        core.changed()
        return true
    }

    // --- incoming --------------------------------------------------------

    /** The peer's clipboard is now this text. */
    fun receiveText(text: String) {
        lastIn = text
        // Clearing the outbound fence means our own earlier text counts as new if it reappears.
        lastOut = null // nothing pending anymore
        remember(Item("in", text, null))
        cm.setPrimaryClip(ClipData.newPlainText("GarnoNia", text))
        core.changed()
    }

    /** Put a clip from the history back on our clipboard. */
    fun copyAgain(item: Item) {
        val pic = item.picture
        if (pic != null) {
            runCatching { cm.setPrimaryClip(ClipData.newUri(core.ctx.contentResolver, "Picture", pic)) }
        } else {
            cm.setPrimaryClip(ClipData.newPlainText("GarnoNia", item.text))
        }
    }

    private fun remember(item: Item) {
        core.history.addClip(item.dir, item.text, item.picture != null)
        // The history deque is touched only on the main thread, while remember is called from the
        // pictures thread too.
        main.post {
            // Repeating a text moves it to the top instead of duplicating it. Pictures are never
            // deduplicated.
            if (item.picture == null) history.removeAll { it.picture == null && it.text == item.text }
            history.addFirst(item)
            while (history.size > 20) history.removeLast()
            core.changed()
        }
    }

    // --- image reassembly and writing -------------------------------------

    private class PicIn(
        val id: String, val w: Int, val h: Int, val bytes: Int,
        val parts: Int, val shot: Boolean, val at: Long
    ) {
        val buf = ByteArrayOutputStream(bytes)
        var got = 0
    }

    /**
     * Read and written only on the pics executor, which is why other threads reset it through
     * pics.execute.
     */
    private var inPic: PicIn? = null
    private val pics = Executors.newSingleThreadExecutor { r -> Thread(r, "td-clip-pic").apply { isDaemon = true } }

    class Png(val bytes: ByteArray, val w: Int, val h: Int)

    private fun header(m: JSONObject) {
        /**
         * Any new header drops a half-received picture, even one with a different id.
         */
        inPic = null
        val id = m.optString("id")
        if (id.isEmpty() || id.length > 128) return
        val w = m.optInt("w").coerceIn(0, 65535)
        val h = m.optInt("h").coerceIn(0, 65535)
        val shot = m.optBoolean("shot")
        val oneShot = m.optString("png")
        if (oneShot.isNotEmpty()) {
            // 13,981,022 base64 characters is the most that can decode to no more than 10 MB;
            // longer strings are rejected before decoding.
            if (oneShot.length > 13_981_022) return
            val bytes = runCatching { Base64.decode(oneShot, Base64.DEFAULT) }.getOrNull() ?: return
            if (bytes.size <= MAX_IMAGE_BYTES && isPng(bytes)) receivePicture(bytes, w, h, shot)
            return
        }
        val bytes = m.optInt("bytes")
        val parts = m.optInt("parts")
        /**
         * The part count must match the byte count exactly, e.g. 600,000 bytes gives (600,000 +
         * 262,143) / 262,144 = 3 parts. Fewer than 9 bytes cannot hold the 8-byte signature plus
         * any data.
         */
        if (bytes < 9 || bytes > MAX_IMAGE_BYTES ||
            parts != (bytes + IMAGE_PART_BYTES - 1) / IMAGE_PART_BYTES
        ) return
        inPic = PicIn(id, w, h, bytes, parts, shot, System.currentTimeMillis())
    }

    private fun part(m: JSONObject) {
        val pic = inPic ?: return
        if (m.optString("id") != pic.id) return
        val data = m.optString("data")
        // Parts must arrive strictly in order: index i has to equal the count received so far, so
        // a gap or repeat drops the whole transfer. 349,534 characters covers one 256 KB part in
        // base64 with some slack for line breaks.
        if (m.optInt("i", -1) != pic.got || data.isEmpty() || data.length > 349_534 ||
            System.currentTimeMillis() - pic.at > 60_000
        ) {
            inPic = null
            return
        }
        val p = runCatching { Base64.decode(data, Base64.DEFAULT) }.getOrNull()
        // Every part but the last must be exactly 256 KB, and the running total may never exceed
        // the announced size, so the buffer never grows past the header's byte count.
        if (p == null || pic.buf.size() + p.size > pic.bytes ||
            (pic.got + 1 < pic.parts && p.size != IMAGE_PART_BYTES)
        ) {
            inPic = null
            return
        }
        pic.buf.write(p)
        pic.got++
        if (pic.got < pic.parts) return
        inPic = null
        val png = pic.buf.toByteArray()
        if (png.size == pic.bytes && isPng(png)) receivePicture(png, pic.w, pic.h, pic.shot)
    }

    private fun receivePicture(png: ByteArray, w: Int, h: Int, shot: Boolean) {
        if (!core.sync.get("clipboard", "in") || !picturesOn) return
        // An incoming picture cancels any picture still being sent.
        outId = ""
        try {
            // Keep only the newest pictures in the cache and share the new one
            // through our FileProvider.
            val directory = File(core.ctx.cacheDir, "clip/pictures")
            directory.mkdirs()
            // The eight newest files are kept before the new one is written, so the cache holds at
            // most nine. Older URIs in the history may then point to deleted files.
            directory.listFiles()?.sortedByDescending { it.lastModified() }?.drop(8)?.forEach { it.delete() }
            val file = File(directory, "${if (shot) "Screenshot" else "Picture"}-${System.currentTimeMillis()}.png")
            file.writeBytes(png)
            val uri = FileProvider.getUriForFile(core.ctx, core.ctx.packageName + ".files", file)
            main.post {
                runCatching {
                    cm.setPrimaryClip(ClipData.newUri(core.ctx.contentResolver, if (shot) "Screenshot" else "Picture", uri))
                }.onFailure { Log.w(TAG, "picture from the computer: ${it.message}") }
            }
            val size = if (w > 0 && h > 0) "$w × $h" else "${png.size / 1024} KB"
            remember(Item("in", "${if (shot) tr("Screenshot") else tr("Picture")} · $size", uri))
        } catch (e: Exception) {
            Log.w(TAG, "picture from the computer: ${e.message}")
        }
    }

    override fun onMessage(t: String, m: JSONObject): Boolean {
        when (t) {
            "clip.policy" -> {
                peerAccepts = m.optBoolean("accept")
                peerImages = m.optBoolean("images")
            }

            "clip" -> {
                // Incoming text cancels an outgoing picture and any partial incoming one.
                outId = ""
                pics.execute { inPic = null }
                val s = m.optString("text")
                if (core.sync.get("clipboard", "in") && s.isNotEmpty() && s.toByteArray().size <= MAX_CLIP_BYTES) {
                    receiveText(s)
                }
            }

            // Picture reassembly runs on the pictures thread.
            "clip.image" -> pics.execute { header(m) }
            "clip.image.part" -> pics.execute { part(m) }
            else -> return false
        }
        core.changed()
        return true
    }

    companion object {
        private const val TAG = "GarnoNia"
        private const val MAX_CLIP_BYTES = 262_144
        private const val MAX_IMAGE_BYTES = 10_485_760
        private const val IMAGE_PART_BYTES = 262_144

        private val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

        fun isPng(b: ByteArray): Boolean {
            // At least one byte must follow the signature, so a bare signature is not treated as a
            // picture.
            if (b.size <= PNG_SIGNATURE.size) return false
            for (i in PNG_SIGNATURE.indices) if (b[i] != PNG_SIGNATURE[i]) return false
            return true
        }

        /** Turn an image from the clipboard or the screen into a <= 10 MB PNG. */
        fun toPng(cr: ContentResolver, uri: android.net.Uri, mime: String, size: Long): Png? {
            // Already a PNG? Reuse the bytes verbatim.
            if (mime == "image/png" && size <= MAX_IMAGE_BYTES) {
                val raw = cr.openInputStream(uri)?.use { it.readBytes() } ?: return null
                if (raw.size <= MAX_IMAGE_BYTES && isPng(raw)) {
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
                    // Only the bounds are decoded to get the dimensions; a failed decode leaves
                    // -1, which is clamped to 0.
                    return Png(raw, opts.outWidth.coerceAtLeast(0), opts.outHeight.coerceAtLeast(0))
                }
            }
            var bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
            try {
                repeat(5) {
                    val out = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                    if (out.size() <= MAX_IMAGE_BYTES) return Png(out.toByteArray(), bmp.width, bmp.height)
                    // Size grows roughly with pixel count, so the side length is scaled by the
                    // square root of the overshoot, with 0.9 as a margin. For 20 MB that is
                    // sqrt(0.5) × 0.9 ≈ 0.64 per side. After five rounds the method gives up and
                    // returns null.
                    val scale = sqrt(MAX_IMAGE_BYTES.toDouble() / out.size()) * 0.9
                    val next = Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * scale).toInt().coerceAtLeast(1),
                        (bmp.height * scale).toInt().coerceAtLeast(1),
                        true
                    )
                    // createScaledBitmap may return the same bitmap when the size is unchanged, so
                    // it is only recycled when a new one was made.
                    if (next !== bmp) bmp.recycle()
                    bmp = next
                }
                return null
            } finally {
                // The last bitmap is recycled even on the success return, because the PNG bytes
                // have already been copied out.
                bmp.recycle()
            }
        }
    }
}
