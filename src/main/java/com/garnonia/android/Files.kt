package com.garnonia.android

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Files in and out. Incoming offers are written to the public
 * Download/GarnoNia collection through MediaStore, or into the folder of the
 * batch's target, and checked against the SHA-256 the sender declared.
 *
 * Outgoing files stream from the content:// URIs given to `send`, one at a
 * time, through the host's fast file service (fx) when the link offers one,
 * and as base64 file.chunk frames otherwise.
 */
class Files(core: Core) : Feature(core) {

    private val awake = Awake(core.ctx)

    /** Incoming work runs in order on one thread; outgoing files are pumped
     *  one at a time on another. */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "td-files-in").apply { isDaemon = true } }
    private val pump = Executors.newSingleThreadExecutor { Thread(it, "td-files-out").apply { isDaemon = true } }
    /** Downloads are independent of each other, so they each get a thread of
     *  their own rather than queueing behind one another. */
    private val pulls = Executors.newCachedThreadPool { Thread(it, "td-files-fx").apply { isDaemon = true } }
    /** The ranges of the parallel fast-file way, in both directions. */
    private val ranges = Executors.newCachedThreadPool { Thread(it, "td-files-fx2").apply { isDaemon = true } }

    /** Serialises the progress counting of ranges uploading at the same time. */
    private val progress = Object()

    /** One file arriving. */
    class Incoming(
        val id: String, val batch: String, val name: String, val rel: String,
        val size: Long, val out: OutputStream, val uri: Uri?, val file: File?,
    ) {
        val hash: MessageDigest = MessageDigest.getInstance("SHA-256")
        @Volatile var got = 0L; var seq = 0

        /**
         * The bytes are not sent as file.chunk frames but pulled from the
         * host's file service. They land on the same `out` and are checked the
         * same way; file.end waits while they arrive.
         */
        var pulling = false
        /** The file.end that arrived before the download had finished,
         *  waiting to be handled. */
        var heldEnd: JSONObject? = null
        /** Stops a download that is still running: closes its connection. */
        @Volatile var stop: (() -> Unit)? = null
        /** Range hashes of a parallel download, checked at file.end instead
         *  of the whole-file hash. */
        @Volatile var fx2Hashes: List<String>? = null
    }

    /** Where the files of a batch land. */
    class Target(
        val toDownloads: Boolean,             // Download/GarnoNia/<rel>
        val dir: File? = null,                // or this folder
        val where: String = "",               // shown as where it landed; empty means Downloads
        val keepBoth: Boolean = false,        // "keep both": a free name, not the offer’s
        val onDone: ((Batch) -> Unit)? = null, // replaces the final notification
    )

    /** One thing the user asked to send. */
    data class Item(val uri: Uri, val name: String, val size: Long, val rel: String = "")

    /** One "send files" gesture (offers and files.done carry `batch`, so
     *  outDone closes exactly this one). */
    class OutBatch(val id: String, val kind: String, val name: String, val files: Int, val bytes: Long) {
        var sent = 0L; var shown = false; var lastNote = 0L
        /** Notification id of its own, so concurrent batches don't hide each other. */
        val key = id.hashCode() and 0x7FFF or 0x8000
    }

    /**
     * One batch of files landing here.
     * `target.onDone` replaces the final notification.
     */
    class Batch(
        val id: String, val kind: String, val count: Int, val bytes: Long,
        val target: Target,
    ) {
        var done = 0; var got = 0L; var ok = true; var lastNote = 0L
        val placed = mutableListOf<Pair<Uri, String>>()  // tap-to-open
        /** The top-level items that arrived, not the sum of their contents. */
        val tops = LinkedHashSet<String>()
        /**
         * Only the low 15 bits are kept, with bit 15 left clear. This keeps incoming ids in
         * 0..0x7FFF, apart from the outgoing ones in OutBatch.
         */
        val key = id.hashCode() and 0x7FFF  // notification id (low bits)
    }

    /** One file leaving, in the order offered. */
    class Outgoing(
        val id: String, val uri: Uri, val name: String, val size: Long, val batch: String,
    ) { var state = "offered"; var sent = 0L }  // offered -> accepted -> sending

    private val incoming = ConcurrentHashMap<String, Incoming>()
    private val batches = ConcurrentHashMap<String, Batch>()
    private val expected = ConcurrentHashMap<String, Target>()
    private val outgoing = ConcurrentLinkedQueue<Outgoing>()
    private val outBatches = ConcurrentHashMap<String, OutBatch>()

    /** Set when the host's file service failed us; this session then uses
     *  plain file.chunk frames. */
    @Volatile private var fxBroken = false

    /** This session only, and separate from fxBroken: the parallel way may
     *  fail while the single one still works. */
    @Volatile private var fx2Broken = false

    /** Newest first. In-memory; cleared when the process dies. */
    val recent = CopyOnWriteArrayList<String>()

    /** Incoming drags: drag id -> files on that drag. */
    private val drags = ConcurrentHashMap<String, Int>()

    /** Batch ids abandoned on this side: later offers of them are refused
     *  with "cancelled". */
    private val dropped = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** True while anything is crossing in either direction (what keeps the screen on). */
    val moving: Boolean get() = awake.busy

    // ---- offers in ----------------------------------------------------------

    override fun onWelcome(host: Host) {
        fxBroken = false
        fx2Broken = false
        core.send(msg("drag.policy", "accept" to true))
    }

    override fun onClosed() {
        // Runs on io, so it is ordered after every offer, chunk and end already queued.
        io.execute {
            // nothing half-received is kept after a disconnect
            for (id in incoming.keys.toList()) abort(id, "disconnected", tell = false)
            for (b in batches.values) Notify.cancelFiles(core.ctx, b.key)
            batches.clear(); dropped.clear()
        }
        // nothing offered will be accepted any more
        for (t in outgoing) cancelOut(t.id)
        outBatches.clear()
        awake.release()
        core.changed()
    }

    override fun onMessage(t: String, m: JSONObject): Boolean = when (t) {
        "drag.policy" -> true
        "drag.start" -> {
            val id = m.optString("drag")
            if (id.isNotEmpty()) {
                drags[id] = m.optInt("files", 0)
                // A drag with no files is answered at once, since no file will ever close it.
                if (m.optInt("files", 0) == 0) {       // nothing comes: close it
                    core.send(msg("drag.end", "drag" to id, "result" to "dropped", "where" to "Download/GarnoNia"))
                } else {
                    // and the drop that follows knows where it is meant to land
                    expect(id, Target(toDownloads = true))
                }
            }
            true
        }
        // The host withdrew a drag: forget what was expected for it, drop
        // what already arrived of it and take the notification down.
        "drag.cancel" -> {
            io.execute {
                val id = m.optString("drag")
                drags.remove(id); expected.remove(id)
                for (p in incoming.values.filter { it.batch == id }) abort(p.id, "cancelled", tell = false)
                batches.remove(id)?.let { Notify.cancelFiles(core.ctx, it.key) }
            }
            true
        }
        "file.offer" -> {
            io.execute { offer(m) }
            true
        }
        "file.chunk" -> {
            io.execute { chunk(m) }
            true
        }
        "file.end" -> {
            io.execute { end(m) }
            true
        }
        "file.pull" -> {
            io.execute { pull(m) }
            true
        }
        "file.accept" -> {
            val t = outgoing.firstOrNull { it.id == m.optString("id") }
            if (t != null && t.state == "offered") t.state = "accepted"
            // The pump is nudged even for an unknown or repeated id. pumpNext only takes files in
            // the accepted state.
            pump.execute { pumpNext() }
            true
        }
        "file.cancel" -> {
            io.execute {
                abort(m.optString("id"), "cancelled", tell = false)
                cancelOut(m.optString("id"))
            }
            true
        }
        "file.refuse" -> { cancelOut(m.optString("id")); true }
        "files.done" -> { outDone(m); true }
        "file.done" -> true   // informational only
        else -> false
    }

    /** Tells the host an offer won't be taken, and why. */
    private fun refuse(id: String, why: String) {
        core.send(msg("file.refuse", "id" to id, "why" to why))
    }

    /** A name we can put in a folder: no separators, no control characters, not `.`/`..`. */
    private fun cleanSegment(s: String): String {
        // Control characters, '/', ':' and '\\' become '_'. For example, "a:b" gives "a_b", and
        // ".." or "" gives "file". The result is at most 200 characters.
        val t = s.replace(Regex("[\\u0000-\\u001f/:\\\\]"), "_").trim()
        return (if (t.isEmpty() || t == "." || t == "..") "file" else t).take(200)
    }

    private fun offer(m: JSONObject) {
        val id = m.optString("id")
        if (id.isEmpty()) return
        if (incoming.containsKey(id)) return   // same id twice: first wins

        val drop = m.optString("drop")
        if (drop !in listOf("send", "paste", "drag", "rezume")) return refuse(id, "not_allowed")

        val size = m.optLong("size", -1)
        if (size < 0 || size > FILE_MAX) return refuse(id, "too_big")

        // A drop without a batch or drag id is a batch of its own, keyed by the file id.
        val batchId = (if (drop == "drag") m.optString("drag") else m.optString("batch")).ifEmpty { id }
        if (batchId in dropped) return refuse(id, "cancelled")
        val relWire = m.optString("rel").ifEmpty { m.optString("name") }
        val segs = relWire.split('/').filter { it.isNotEmpty() }.map { cleanSegment(it) }
        if (segs.isEmpty()) return refuse(id, "bad_name")

        val b = batches[batchId] ?: run {
            // no target announced: plain sends and drags land in Downloads,
            // anything else is refused
            val target = expected.remove(batchId)
                ?: if (drop == "send" || drop == "drag") Target(toDownloads = true)
                else return refuse(id, "not_expected")
            // A missing or zero count is taken as 1, so a lone file closes its batch.
            Batch(batchId, drop, m.optInt("count", 1).coerceAtLeast(1),
                m.optLong("bytes", size), target).also { batches[batchId] = it }
        }
        b.tops.add(segs.first())

        val name = segs.last()
        val rel = segs.joinToString("/")
        try {
            val item: Incoming = if (b.target.toDownloads) {
                // Download/GarnoNia/<rel>, through MediaStore
                val relativePath = (listOf("Download", "GarnoNia") + segs.dropLast(1)).joinToString("/") + "/"
                val mime = mimeOf(name)
                val vals = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = core.ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals)
                    ?: throw IllegalStateException("no space")
                val stream = core.ctx.contentResolver.openOutputStream(uri)!!
                Incoming(id, batchId, name, rel, size, stream, uri, null)
            } else {
                // the target's folder: the tree as it stands
                val dir = b.target.dir!!
                var f = File(dir, segs.joinToString("/"))
                if (b.target.keepBoth && segs.size == 1) {
                    // "keep both": the existing file stays, this one takes a free name
                    val dot = name.lastIndexOf('.')
                    // dot > 0 keeps a leading-dot name such as ".profile" whole as the base, so
                    // the number goes at its end.
                    val base = if (dot > 0) name.substring(0, dot) to name.substring(dot) else name to ""
                    var i = 2
                    while (f.exists()) { f = File(dir, base.first + " " + i + base.second); i++ }
                }
                f.parentFile?.mkdirs()
                Incoming(id, batchId, name, rel, size, FileOutputStream(f), null, f)
            }
            incoming[id] = item
            core.send(msg("file.accept", "id" to id))
            note(b, force = true)
        } catch (e: Exception) {
            Log.w("GarnoNia", "offer $name: ${e.message}")
            refuse(id, "not_allowed")
            // A refused offer still counts as a failed file of the batch, so the batch can still
            // close.
            fileFinished(b, ok = false)
        }
    }

    private fun chunk(m: JSONObject) {
        val inc = incoming[m.optString("id")] ?: return
        // Once a download owns the file, file.chunk frames for it would interleave with the pulled
        // bytes, so the file is aborted.
        if (inc.pulling) return abort(inc.id, "out of order", tell = true)
        try {
            val bytes = Base64.getDecoder().decode(m.optString("data"))
            // seq is advanced even when the check fails, but the mismatch aborts the file anyway.
            // The size check keeps a sender from writing more than it offered: a 10-byte offer
            // that has already got 8 bytes rejects any 3-byte chunk.
            if (m.optInt("seq") != inc.seq++ || inc.got + bytes.size > inc.size) {
                return abort(inc.id, "out of order", tell = true)
            }
            inc.out.write(bytes); inc.hash.update(bytes)
            inc.got += bytes.size
            awake.touch()
            batches[inc.batch]?.let { b -> b.got += bytes.size; note(b, false) }
        } catch (e: Exception) {
            abort(inc.id, e.message ?: "write failed", tell = true)
        }
    }

    private fun end(m: JSONObject) {
        val inc = incoming[m.optString("id")] ?: return
        // file.end can overtake a download that is still running. It is parked here and replayed
        // by pulled or pulled2 once the bytes are all in.
        if (inc.pulling) {  // the download is still running
            inc.heldEnd = m
            return
        }
        // The file leaves incoming before it is checked, so a repeated file.end or a late chunk
        // for it finds nothing and is ignored.
        incoming.remove(inc.id)
        val b = batches[inc.batch]

        // The sizes must agree, and the declared hash must be the hash of
        // what arrived: the range hashes after a parallel download, the
        // whole-file SHA-256 otherwise.
        val pulled = inc.fx2Hashes
        // The size is checked first: a short or long file fails without hashing. After a parallel
        // download the whole-file digest was never fed, so only the range hashes can be compared.
        val ok = when {
            inc.got != inc.size -> false
            pulled != null -> Fx2.same(m.optJSONArray("fx2"), pulled)
            else -> hex(inc.hash.digest()) == m.optString("sha256")
        }
        runCatching { inc.out.close() }
        val uri = inc.uri; val file = inc.file
        if (!ok) {
            // a damaged file is not kept
            if (uri != null) runCatching { core.ctx.contentResolver.delete(uri, null, null) }
            file?.delete()
            core.send(msg("file.done", "id" to inc.id, "ok" to false, "error" to "checksum"))
        } else {
            if (uri != null) {
                val vals = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                core.ctx.contentResolver.update(uri, vals, null, null)
                b?.placed?.add(uri to mimeOf(inc.name))
            } else if (file != null) {
                // a content:// uri a viewer can be given
                runCatching { FileProvider.getUriForFile(core.ctx, core.ctx.packageName + ".files", file) }
                    .getOrNull()?.let { u -> b?.placed?.add(u to mimeOf(inc.name)) }
            }
            val where = b?.target?.where?.ifEmpty { "Download/GarnoNia" } ?: "Download/GarnoNia"
            core.send(msg("file.done", "id" to inc.id, "ok" to true, "path" to "$where/${inc.rel}"))
        }
        if (b != null) fileFinished(b, ok)
    }

    private fun abort(id: String, why: String, tell: Boolean) {
        val inc = incoming.remove(id) ?: return
        // a download still running must not write into the abandoned file
        inc.stop?.invoke()
        runCatching { inc.out.close() }
        inc.uri?.let { u -> runCatching { core.ctx.contentResolver.delete(u, null, null) } }
        inc.file?.delete()
        if (tell) core.send(msg("file.cancel", "id" to id))
        Log.w("GarnoNia", "file ${inc.name}: $why")
        batches[inc.batch]?.let { b -> fileFinished(b, false) }
    }

    // ---- the fast file service ----------------------------------------------

    /**
     * Takes the body of an accepted offer from the host's file service instead
     * of waiting for file.chunk frames. When that isn't possible the pull is
     * answered with "failed", and the host falls back to chunks.
     */
    private fun pull(m: JSONObject) {
        val id = m.optString("id")
        if (m.has("fx2")) return pull2(id, m.optLong("size", -1))

        val inc = incoming[id]
        val fx = if (fxBroken) null else core.link.fx()
        // something that already started arriving by another way can't be
        // finished by a second one beside it
        if (inc == null || fx == null || inc.pulling || inc.got > 0 || inc.seq > 0) {
            core.send(msg("file.pull", "id" to id, "failed" to true))
            return
        }
        inc.pulling = true
        pulls.execute { download(inc, fx) }
    }

    private fun download(inc: Incoming, fx: Link.Fx) {
        var failure: String? = null
        var wrote = false
        var unseen = 0L
        try {
            val stream: InputStream = when (val plain = fx.plain) {
                null -> {
                    val call = fx.client.newCall(
                        Request.Builder().url(fx.base + Uri.encode(inc.id))
                            .header(FX_HEADER, fx.token).build())
                    inc.stop = { call.cancel() }
                    // it may have been aborted before the stop was set
                    if (incoming[inc.id] !== inc) call.cancel()
                    val r = call.execute()
                    if (r.code != 200) { r.close(); throw IOException("HTTP ${r.code}") }
                    r.body.byteStream()
                }
                else -> {
                    val r = FxHttp.get(fx.address, plain.port, "/garnonia/fx/" + Uri.encode(inc.id), plain.token) { s ->
                        inc.stop = { runCatching { s.close() } }
                        // Same race as for the TLS call: the socket is closed here if the file was
                        // aborted before stop was in place.
                        if (incoming[inc.id] !== inc) runCatching { s.close() }
                    }
                    if (r.code != 200) {
                        r.close()
                        throw IOException("HTTP ${r.code}")
                    }
                    r
                }
            }
            stream.use { body ->
                val buf = ByteArray(256 * 1024)
                var n: Int
                while (body.read(buf).also { n = it } >= 0) {
                    // aborted while downloading: nothing more may be written
                    if (incoming[inc.id] !== inc) throw IOException("cancelled")
                    // more than was offered: keep nothing of it
                    if (inc.got + n > inc.size) throw IOException("more than offered")
                    wrote = true
                    inc.out.write(buf, 0, n); inc.hash.update(buf, 0, n)
                    inc.got += n; unseen += n
                    // Batch counters and notifications are only touched on the io thread. Progress
                    // is therefore handed over in steps of at least 1 MiB (1 shl 20) instead of
                    // once per 256 KiB read.
                    if (unseen >= 1L shl 20) {
                        val u = unseen; unseen = 0
                        io.execute { gotBytes(inc, u) }
                    }
                }
            }
        } catch (e: Exception) {
            failure = e.message ?: "transfer failed"
        }
        // These are copied into vals because the lambda runs later on io, and it needs the values
        // as they stood when the download ended.
        val rest = unseen; val err = failure; val didWrite = wrote
        // Going through io orders the remaining byte count and the outcome after every earlier
        // gotBytes, and after any file.end already queued there.
        io.execute {
            if (rest > 0) gotBytes(inc, rest)
            pulled(inc, err, didWrite)
        }
    }

    /** After a single download: a failure before anything was written falls
     *  back to chunks for this session; after that, the file is aborted. */
    private fun pulled(inc: Incoming, error: String?, wrote: Boolean) {
        inc.pulling = false; inc.stop = null
        // The file was aborted or finished while the download ran. There is nothing left to report
        // for it.
        if (incoming[inc.id] !== inc) return
        if (error != null) {
            Log.w("GarnoNia", "fast file ${inc.name}: $error")
            // Bytes already landed in the output, so a fall back to chunks would append to a
            // half-written file. Only a failure with nothing written can fall back.
            if (wrote) return abort(inc.id, error, tell = true)
            fxBroken = true
            core.send(msg("file.pull", "id" to inc.id, "failed" to true))
            return
        }
        // Replays the file.end that arrived during the download, now that pulling is false.
        inc.heldEnd?.also { ie -> inc.heldEnd = null; end(ie) }
    }

    /** Counts bytes a download wrote. */
    private fun gotBytes(inc: Incoming, n: Long) {
        awake.touch()
        core.net.touch("files")
        batches[inc.batch]?.let { b -> b.got += n; note(b, false) }
    }

    // ---- the parallel fast file service -------------------------------------

    /**
     * The parallel way: the file is fetched in the ranges of [Fx2.plan] over
     * several connections, each range hashed on its own, and the range hashes
     * are checked at file.end.
     */
    private fun pull2(id: String, size: Long) {
        val inc = incoming[id]
        val fx = if (fxBroken || fx2Broken) null else core.link.fx()
        // The port of the parallel way comes from the plain endpoint when it has one, and from the
        // link otherwise. A zero means there is no parallel way.
        val port = fx?.let { f -> f.plain?.let { p -> if (p.fx2Port > 0) p.fx2Port else f.fx2Port } ?: f.fx2Port } ?: 0
        // The declared size must match the offer, because the ranges are planned from it. A
        // mismatch would hash and write ranges the host does not serve.
        if (inc == null || fx == null || port == 0 || inc.pulling || inc.got > 0 || inc.seq > 0 || size != inc.size) {
            core.send(msg("file.pull", "id" to id, "failed" to true, "fx2" to 1))
            return
        }
        inc.pulling = true
        pulls.execute { download2(inc, fx, port) }
    }

    /** The destination opened for writing at positions: the pending
     *  MediaStore row, or the file itself. */
    private fun positional(inc: Incoming): Pair<FileChannel, Closeable> {
        inc.uri?.let { uri ->
            val pfd = core.ctx.contentResolver.openFileDescriptor(uri, "rw") ?: throw IOException("can’t open it")
            return FileOutputStream(pfd.fileDescriptor).channel to pfd
        }
        val raf = RandomAccessFile(inc.file!!, "rw")
        return raf.channel to raf
    }

    private fun download2(inc: Incoming, fx: Link.Fx, port: Int) {
        val ranges = Fx2.plan(inc.size)

        // Every range registers how to stop its connection, so an abort can
        // stop them all.
        val count = AtomicLong(0)
        val gone = AtomicBoolean(false)
        val stops = CopyOnWriteArrayList<() -> Unit>()
        // A range can register its stop after an abort already ran through stops. Checking gone
        // afterwards closes that late connection too.
        val add: (() -> Unit) -> Unit = { s ->
            stops.add(s)
            // an abort may have run while this range was still being
            // opened: close what it just opened instead of keeping it
            if (gone.get()) runCatching { s() }
        }
        // Set before any range starts, so abort reaches every connection that is later registered
        // through add.
        inc.stop = {
            gone.set(true)
            stops.forEach { s -> runCatching { s() } }
        }

        var error: String? = null
        var opened: Pair<FileChannel, Closeable>? = null
        val results = arrayOfNulls<String>(ranges.size)
        try {
            // opened is set as soon as the destination is open, so the finally block closes it
            // even when a range fails.
            val channel = positional(inc).also { p -> opened = p }.first
            val parts = ranges.map { r ->
                this.ranges.submit(Callable {
                    var off = r.off
                    var left = r.len
                    val sha = MessageDigest.getInstance("SHA-256")
                    val path = Fx2.path(inc.id, r, inc.size)
                    val plain = fx.plain
                    val stream: InputStream = if (plain != null && plain.fx2Port > 0) {
                        if (gone.get()) throw IOException("stopped")
                        val res = FxHttp.get(fx.address, port, path, plain.token) { s ->
                            add { s.close() }
                            if (incoming[inc.id] !== inc) s.close()
                        }
                        if (res.code != 200) {
                            res.close()
                            throw IOException("HTTP ${res.code}")
                        }
                        res
                    } else {
                        // an IPv6 address goes into the URL in brackets
                        val h = if (fx.address.contains(':')) "[${fx.address}]" else fx.address
                        if (gone.get()) throw IOException("stopped")
                        val call = fx.client.newCall(
                            Request.Builder().url("https://$h:$port$path")
                                .header(FX_HEADER, fx.token).build())
                        add { call.cancel() }
                        if (incoming[inc.id] !== inc) call.cancel()
                        val res = call.execute()
                        if (res.code != 200) {
                            res.close()
                            throw IOException("HTTP ${res.code}")
                        }
                        res.body.byteStream()
                    }
                    stream.use { body ->
                        val buf = ByteArray(256 * 1024)
                        var unseen = 0L
                        while (true) {
                            val n = body.read(buf)
                            if (n < 0) break
                            // Checked after each read, so an abort or a failing sibling range
                            // stops this range within one buffer.
                            if (incoming[inc.id] !== inc || gone.get()) throw IOException("cancelled")
                            // left is what remains of this range. A server that sends past the
                            // range end would overwrite the next range.
                            if (n > left) throw IOException("more than offered")
                            val w = ByteBuffer.wrap(buf, 0, n)
                            // FileChannel.write may take less than was given
                            while (w.hasRemaining()) {
                                // Positional writes let every range share one channel without
                                // seeking, and off advances by what was actually taken.
                                val wrote = channel.write(w, off)
                                off += wrote
                            }
                            sha.update(buf, 0, n)
                            left -= n
                            count.addAndGet(n.toLong())
                            unseen += n
                            if (unseen >= 1L shl 20) {
                                val u = unseen; unseen = 0
                                io.execute { gotBytes(inc, u) }
                            }
                        }
                        // The last part below 1 MiB is reported too, so the batch total reaches
                        // the file size.
                        if (unseen > 0) io.execute { gotBytes(inc, unseen) }
                    }
                    // a short range would leave the file the right size and wrong inside
                    if (left != 0L) throw IOException("the transfer stopped")
                    hex(sha.digest())
                })
            }
            // The results are collected in range order, so results[i] is the hash of range i, the
            // order Fx2.same compares them in.
            parts.forEachIndexed { i, f ->
                try { results[i] = f.get() }
                catch (e: ExecutionException) {
                    // one range failed: stop the others and wait for them
                    gone.set(true)
                    stops.forEach { runCatching { it() } }
                    // The remaining futures are awaited, so no range still writes after the
                    // destination is closed in finally.
                    parts.forEach { runCatching { it.get() } }
                    throw e.cause ?: e
                }
            }
            // The bytes reach storage before the destination is closed and the file is reported
            // whole.
            channel.force(false)
        } catch (e: Throwable) {
            error = e.message ?: "transfer failed"
        } finally {
            runCatching { opened?.second?.close() }
        }

        // Any byte written counts, so a failure after partial writes aborts the file instead of
        // falling back.
        val wrote = count.get() > 0
        val err = error
        io.execute {
            if (err == null) {
                // got is set on io only once every range succeeded, so end sees the size agree;
                // the hashes then stand in for the whole-file digest.
                inc.got = inc.size
                inc.fx2Hashes = results.map { r -> r!! }
            }
            pulled2(inc, err, wrote)
        }
    }

    /** After a parallel download: a failure before anything was written
     *  falls back to the single way for this session; after that, the file
     *  is aborted. */
    private fun pulled2(inc: Incoming, error: String?, wrote: Boolean) {
        inc.pulling = false; inc.stop = null
        if (incoming[inc.id] !== inc) return
        if (error != null) {
            Log.w("GarnoNia", "fast file (fx2) ${inc.name}: $error")
            if (wrote) return abort(inc.id, error, tell = true)
            // Only the parallel way is given up. fxBroken is untouched, so the host may still try
            // the single way.
            fx2Broken = true
            core.send(msg("file.pull", "id" to inc.id, "failed" to true, "fx2" to 1))
            return
        }
        inc.heldEnd?.also { ie -> inc.heldEnd = null; end(ie) }
    }

    /** Batches being received. */
    val receiving: kotlin.collections.List<Batch> get() = batches.values.toList()

    /** One line for the transfer in progress, receiving first; null when idle. */
    fun activeLine(): String? {
        batches.values.firstOrNull()?.let {
            return tr("Receiving {files} · {percent}%", "files" to trCount(it.count, "file"), "percent" to pct(it.got, it.bytes))
        }
        outBatches.values.firstOrNull()?.let {
            return tr("Sending {file} · {percent}%", "file" to it.name, "percent" to pct(it.sent, it.bytes))
        }
        return null
    }

    /** One file of a batch ended; the last one closes the batch. */
    private fun fileFinished(b: Batch, ok: Boolean) {
        // Every file counts towards done, failed or not. The batch closes once done reaches count,
        // whatever its outcome.
        b.done++; if (!ok) b.ok = false
        if (b.done < b.count) return
        batches.remove(b.id)
        val where = b.target.where.ifEmpty { "Download/GarnoNia" }
        // a drag is answered with drag.end, anything else with files.done
        if (drags.remove(b.id) != null) {
            core.send(msg("drag.end", "drag" to b.id,
                "result" to (if (b.ok) "dropped" else "failed"), "where" to where))
        } else {
            core.send(msg("files.done", "batch" to b.id, "ok" to b.ok, "where" to where, "files" to b.done))
        }

        // wording in terms of what was dropped, not a file count
        val from = core.host?.name ?: tr("your computer")
        val what = if (b.tops.size == 1) b.tops.first() else trCount(b.tops.size, "item")
        recent.add(0, if (b.ok) tr("Received {what} from {from}", "what" to what, "from" to from)
            else tr("Some of {what} from {from}", "what" to what, "from" to from))
        // recent keeps at most 20 lines, the oldest dropped.
        while (recent.size > 20) recent.removeAt(recent.size - 1)

        b.target.onDone?.let { done ->
            // the target has its own ending
            Notify.cancelFiles(core.ctx, b.key)
            done(b)
            if (b.target.where.isNotEmpty())
                Notify.files(core.ctx, b.key, if (b.ok) tr("{what} from {from}", "what" to what, "from" to from)
                    else tr("Some files didn’t arrive from {from}", "from" to from),
                    tr("In {where}", "where" to b.target.where), null, null)
            core.changed(); return
        }

        // tapping opens the file (one) / Downloads (several)
        val tap = if (b.placed.size == 1) Notify.viewIntent(b.placed[0].first, b.placed[0].second)
            else Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Notify.files(core.ctx, b.key,
            if (b.ok) tr("{what} from {from}", "what" to what, "from" to from)
            else tr("Some files didn’t arrive from {from}", "from" to from),
            if (b.ok) tr("In Downloads › GarnoNia. Tap to open.")
            else tr("{what} is incomplete", "what" to what), null, tap)
        core.changed()
    }

    /** Progress of a batch, at most every 500 ms unless forced. */
    private fun note(b: Batch, force: Boolean) {
        val now = System.currentTimeMillis()
        // With force false, updates within 500 ms of the last are skipped. Offers force one, so
        // each new file shows at once.
        if (!force && now - b.lastNote < 500) return
        b.lastNote = now
        val from = core.host?.name ?: tr("your computer")
        // a target with its own ending and no place to name shows copy progress
        if (b.target.onDone != null && b.target.where.isEmpty())
            Notify.fclipProgress(core.ctx, tr("Copying {files} from {name}", "files" to trCount(b.count, "file"), "name" to from), pct(b.got, b.bytes))
        else Notify.files(core.ctx, b.key, tr("Receiving {files} from {name}", "files" to trCount(b.count, "file"), "name" to from),
            "${pct(b.got, b.bytes)}%", pct(b.got, b.bytes), null, stop = b.id)
        core.changed()
    }

    // ---- files out ----------------------------------------------------------

    /**
     * Name and size of each picked URI. An unreadable one drops out; one
     * whose provider gives no size is measured by reading it through.
     * Runs off the main thread.
     */
    fun describe(uris: kotlin.collections.List<Uri>): kotlin.collections.List<Item> =
        uris.mapNotNull { uri ->
            runCatching {
                core.ctx.contentResolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (!c.moveToFirst()) null
                        else Item(uri, cleanSegment(c.getString(0) ?: uri.lastPathSegment ?: "file"),
                            if (c.isNull(1)) -1 else c.getLong(1))
                    }
            }.getOrNull()
        }.map { if (it.size >= 0) it else it.copy(size = sizeByReading(it.uri)) }

    /** A file whose provider gives no size: the only way is to read it through. */
    private fun sizeByReading(uri: Uri): Long = runCatching {
        core.ctx.contentResolver.openInputStream(uri)!!.use { ins ->
            val buf = ByteArray(64 * 1024); var n = 0L; var r: Int
            while (ins.read(buf).also { r = it } >= 0) n += r
            n
        }
    }.getOrDefault(0L)

    /**
     * Offers [items] to the host as one batch of the given [kind]; files.done
     * for [batch] closes it. False when not connected or there is nothing to send.
     */
    fun send(items: kotlin.collections.List<Item>, kind: String, batch: String = UUID.randomUUID().toString()): Boolean {
        // During a phone session the files go to that phone.
        if (!core.link.connected && core.peer.connected) return core.peer.sendItems(items)
        if (!core.link.connected || items.isEmpty()) return false
        // top-level items with the same name get numbered so they don't land
        // on each other
        val used = HashSet<String>()
        val items = items.map {
            // Only top-level items are renamed. Files inside a folder tree keep their paths.
            if (it.rel.contains('/')) it
            else {
                var name = it.name
                var n = 2
                while (!used.add(name))
                    // A repeated name gets " 2", " 3", … before its extension: a second "a.txt"
                    // becomes "a 2.txt", and a second "notes" becomes "notes 2". Items with a '/'
                    // in rel keep their name, since their folder already separates them.
                    name = it.name.substringBeforeLast('.') + " ${n++}" + it.name.substringAfterLast('.', "").let { e -> if (e.isEmpty()) "" else "." + e }
                if (name == it.name) it else it.copy(name = name)
            }
        }
        // A size of -1 from describe is never left here, since describe replaces it. An unreadable
        // file counts as 0.
        val total = items.sumOf { it.size }
        outBatches[batch] = OutBatch(batch, kind,
            if (items.size == 1) items[0].name else trCount(items.size, "item"), items.size, total)
        items.forEachIndexed { i, f ->
            val id = UUID.randomUUID().toString()
            outgoing.add(Outgoing(id, f.uri, f.name, f.size, batch))
            core.send(msg("file.offer", "id" to id, "name" to f.name, "size" to f.size,
                "drop" to kind, "batch" to batch, "rel" to f.rel.ifEmpty { f.name },
                "index" to i, "count" to items.size, "bytes" to total))
        }
        core.changed()
        return true
    }

    private fun pumpNext() {
        while (true) {
            // One file at a time: the queue is scanned from the start again after each file, so
            // the offer order is kept among accepted files.
            val t = outgoing.firstOrNull { it.state == "accepted" } ?: return
            t.state = "sending"

            // The file service is tried first, the parallel way before the
            // single one; chunks are the way out.
            val fx = if (fxBroken) null else core.link.fx()

            val port = fx?.let { f -> f.plain?.let { p -> if (p.fx2Port > 0) p.fx2Port else f.fx2Port } ?: f.fx2Port } ?: 0
            if (fx != null && port > 0 && !fx2Broken) {
                // NotSeekable leaves both flags alone and drops to the single way for this file
                // only. Early disables the parallel way for the session. Any other failure means
                // bytes went out, so the file is cancelled.
                val hashes = try {
                    upload2(t, fx, port)
                } catch (e: NotSeekable) {
                    // this file can't go the parallel way; the next one may
                    null
                } catch (e: Early) {
                    Log.w("GarnoNia", "fast file (fx2) ${t.name}: ${e.message}: the fx way for this session")
                    fx2Broken = true
                    null
                } catch (e: Exception) {
                    // bytes went out and failed: only this file is given up
                    Log.w("GarnoNia", "send ${t.name}: ${e.message}")
                    core.send(msg("file.cancel", "id" to t.id))
                    outgoing.remove(t)
                    continue
                }
                if (hashes != null) {
                    core.send(msg("file.end", "id" to t.id,
                        "sha256" to Fx2.joined(hashes),
                        "fx2" to JSONArray(hashes)))
                    outgoing.remove(t)
                    continue
                }
            }

            // The single file-service way: a failure before any byte went
            // breaks it for the rest of this session; a later one gives up the file.
            if (fx != null) {
                val hash = try {
                    upload(t, fx)
                } catch (e: Early) {
                    Log.w("GarnoNia", "fast file ${t.name}: ${e.message}: file.chunk for this session")
                    fxBroken = true
                    null
                } catch (e: Exception) {
                    Log.w("GarnoNia", "send ${t.name}: ${e.message}")
                    core.send(msg("file.cancel", "id" to t.id))
                    outgoing.remove(t)
                    continue
                }
                if (hash != null) {
                    core.send(msg("file.end", "id" to t.id, "sha256" to hash))
                    outgoing.remove(t)
                    continue
                }
            }
            val hash = MessageDigest.getInstance("SHA-256")
            try {
                var seq = 0
                core.ctx.contentResolver.openInputStream(t.uri)!!.use { ins ->
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        // cancelled or disconnected: stop pumping
                        if (!outgoing.contains(t) || !core.link.connected) return
                        // back-pressure: don't pile the file up in memory
                        while (core.link.queued() > BACKPRESSURE) Thread.sleep(5)
                        // Each chunk is filled to CHUNK except the last. A read of 0 means the end
                        // of the stream, which sends no empty chunk.
                        val n = readNBytesCompat(ins, buf)
                        if (n <= 0) break
                        hash.update(buf, 0, n)
                        // seq starts at 0 and counts up by one per chunk, the order chunk checks
                        // on the other side.
                        core.send(msg("file.chunk", "id" to t.id, "seq" to seq++,
                            "data" to Base64.getEncoder().encodeToString(buf.copyOf(n))))
                        sentBytes(t, n)
                    }
                }
                core.send(msg("file.end", "id" to t.id, "sha256" to hex(hash.digest())))
            } catch (e: Exception) {
                Log.w("GarnoNia", "send ${t.name}: ${e.message}")
                core.send(msg("file.cancel", "id" to t.id))
            }
            outgoing.remove(t)
        }
    }

    /** The file service failed before any byte went out: fall back for the
     *  rest of the session. */
    private class Early(message: String) : IOException(message)

    /**
     * Streams one file to the host's file service and returns its SHA-256.
     * [Early] means nothing went out, and the caller falls back; any other
     * failure gives up the file.
     */
    private fun upload(t: Outgoing, fx: Link.Fx): String {
        val md = MessageDigest.getInstance("SHA-256")
        var fed = 0L

        val write: (OutputStream) -> Unit = { out ->
            val r = core.ctx.contentResolver.openInputStream(t.uri)!!
            r.use {
                val buf = ByteArray(256 * 1024)
                while (true) {
                    // the offer was cancelled: stop sending
                    if (!outgoing.contains(t)) throw IOException("cancelled")
                    val n = r.read(buf)
                    if (n < 0) break
                    // Reading past the offered size would break the contentLength sent to the
                    // host, so the file fails instead.
                    if (fed + n > t.size) throw IOException("the file grew")
                    md.update(buf, 0, n)
                    out.write(buf, 0, n)
                    fed += n
                    sentBytes(t, n)
                }
            }
        }

        try {
            val status = when (val plain = fx.plain) {
                null -> {
                    val body = object : RequestBody() {
                        override fun contentType() = "application/octet-stream".toMediaType()
                        override fun contentLength() = t.size
                        override fun writeTo(sink: BufferedSink) = write(sink.outputStream())
                    }
                    val call = fx.client.newCall(
                        Request.Builder().url(fx.base + Uri.encode(t.id))
                            .header(FX_HEADER, fx.token).put(body).build())
                    call.execute().use { it.code }
                }
                else -> FxHttp.put(fx.address, plain.port, "/garnonia/fx/" + Uri.encode(t.id), plain.token, t.size,
                    { _ -> }, write)
            }
            if (status != 200) {
                // A non-200 answer is Early only if nothing was read out to the host. Otherwise
                // the host already has part of the file.
                throw if (fed == 0L) Early("HTTP $status") else IOException("HTTP $status")
            }
        } catch (e: IOException) {
            if (e is Early) throw e
            // nothing went out and the offer still stands: fall back
            if (fed == 0L && outgoing.contains(t)) throw Early(e.message ?: "no answer")
            throw e
        }
        /**
         * Fewer bytes than offered would leave the host short. The hash is only returned for a
         * file of exactly its offered size.
         */
        if (fed != t.size) throw IOException("the file shrank")
        return hex(md.digest())
    }

    /** The file can't be read at positions, or isn't the size it was offered at. */
    private class NotSeekable(message: String) : IOException(message)

    /**
     * Sends one file as the ranges of [Fx2.plan], in parallel, reading each at
     * its position from the file's descriptor, and returns each range's
     * SHA-256. [NotSeekable] means this file can't go this way.
     */
    private fun upload2(t: Outgoing, fx: Link.Fx, port: Int): kotlin.collections.List<String> {
        val pfd = runCatching { core.ctx.contentResolver.openFileDescriptor(t.uri, "r") }.getOrNull()
            ?: throw NotSeekable("no descriptor")
        return pfd.use {
            val channel = FileInputStream(it.fileDescriptor).channel
            // The ranges are planned from the offered size. A descriptor of another size, or one
            // whose size is unknown (-1), can't be split by position.
            if (runCatching { channel.size() }.getOrDefault(-1L) != t.size) throw NotSeekable("not a file of its size")
            val ranges = Fx2.plan(t.size)
            val sent = AtomicLong(0)
            val gone = AtomicBoolean(false)
            val stops = CopyOnWriteArrayList<() -> Unit>()
            val add: (() -> Unit) -> Unit = { s ->
                stops.add(s)
                if (gone.get()) runCatching { s() }
            }
            val parts = ranges.map { r ->
                this.ranges.submit(Callable {
                    val md = MessageDigest.getInstance("SHA-256")
                    val write: (OutputStream) -> Unit = { out ->
                        val buf = ByteArray(256 * 1024)
                        val bb = ByteBuffer.wrap(buf)
                        var pos = r.off
                        val end = r.off + r.len
                        while (pos < end) {
                            if (!outgoing.contains(t) || gone.get()) throw IOException("cancelled")
                            (bb as Buffer).clear()
                            (bb as Buffer).limit(minOf(buf.size.toLong(), end - pos).toInt())
                            // positional: the ranges share one descriptor
                            val n = channel.read(bb, pos)
                            // Running out before the range end means the file shrank after its
                            // size was checked.
                            if (n < 0) throw IOException("the file shrank")
                            md.update(buf, 0, n)
                            out.write(buf, 0, n)
                            pos += n
                            sent.addAndGet(n.toLong())
                            // several ranges deliver at once: their counts serialise
                            synchronized(progress) { sentBytes(t, n) }
                        }
                    }
                    val path = Fx2.path(t.id, r, t.size)
                    if (gone.get()) throw IOException("stopped")
                    val plain = fx.plain
                    val status = if (plain != null && plain.fx2Port > 0) {
                        FxHttp.put(fx.address, port, path, plain.token, r.len,
                            { sock -> add { sock.close() } }, write)
                    } else {
                        val body = object : RequestBody() {
                            override fun contentType() = "application/octet-stream".toMediaType()
                            override fun contentLength() = r.len
                            override fun writeTo(sink: BufferedSink) = write(sink.outputStream())
                        }
                        // an IPv6 address goes into the URL in brackets
                        val h = if (fx.address.contains(':')) "[${fx.address}]" else fx.address
                        val call = fx.client.newCall(
                            Request.Builder().url("https://$h:$port$path")
                                .header(FX_HEADER, fx.token).put(body).build())
                        add { call.cancel() }
                        call.execute().use { it.code }
                    }
                    if (status != 200) throw IOException("HTTP $status")
                    hex(md.digest())
                })
            }
            val hashes = arrayOfNulls<String>(parts.size)
            parts.forEachIndexed { i, f ->
                try {
                    hashes[i] = f.get()
                } catch (e: ExecutionException) {
                    // one range failed: stop the others and wait for them
                    gone.set(true)
                    stops.forEach { s -> runCatching { s() } }
                    parts.forEach { p -> runCatching { p.get() } }
                    val m = e.cause?.message ?: "no answer"
                    // Early only while no byte went out and the offer stands
                    if (sent.get() == 0L && outgoing.contains(t)) throw Early(m) else throw IOException(m)
                }
            }
            hashes.map { h -> h!! }
        }
    }

    private fun sentBytes(t: Outgoing, n: Int) {
        t.sent += n
        awake.touch()
        core.net.touch("files")
        // progress at most every 250 ms, and once at the end
        val b = outBatches[t.batch] ?: return
        b.sent += n
        val now = System.currentTimeMillis()
        // Updates come at most every 250 ms, but the one that reaches the batch total always
        // passes, so the final count is shown.
        if (now - b.lastNote < 250 && b.sent < b.bytes) return
        b.lastNote = now
        core.changed()
        // only batches over 5 MiB get a progress notification
        if (b.bytes > 5 * 1024 * 1024) {
            b.shown = true
            val pc = pct(b.sent, b.bytes)
            val to = core.host?.name ?: tr("your computer")
            Notify.files(core.ctx, b.key, tr("Sending {file} to {name}", "file" to b.name, "name" to to), "$pc%", pct(b.sent, b.bytes), null, stop = b.id, sender = true)
            // outDone already closed the batch: take the notification back down
            if (outBatches[b.id] == null) Notify.cancelFiles(core.ctx, b.key)
        }
    }

    private fun cancelOut(id: String) { outgoing.removeIf { it.id == id } }

    private fun outDone(m: JSONObject) {
        val b = outBatches.remove(m.optString("batch")) ?: return
        // Files of the batch not yet sent are dropped, so the pump never starts them.
        outgoing.removeIf { it.batch == b.id }   // unsent remainder of the batch
        val to = core.host?.name ?: tr("your computer")
        // the progress notification becomes the summary
        if (b.shown) Notify.files(core.ctx, b.key,
            if (m.optBoolean("ok")) tr("Sent {file}", "file" to b.name) else tr("Some files weren’t delivered"),
            tr("On {name}", "name" to to), null, null, sender = true)
        recent.add(0, if (m.optBoolean("ok")) tr("Sent {file} to {name}", "file" to b.name, "name" to to) else tr("{file} didn’t all arrive on {name}", "file" to b.name, "name" to to))
        while (recent.size > 20) recent.removeAt(recent.size - 1)
        core.changed()
    }

    /**
     * Where the files of an announced batch should land. A batch without
     * one lands in Downloads.
     */
    fun expect(batch: String, target: Target) { expected[batch] = target }

    /** Batches being sent. */
    val sending: kotlin.collections.List<OutBatch> get() = outBatches.values.toList()

    fun clearRecent() { recent.clear(); core.changed() }

    /**
     * The user gave up on a batch: its outgoing offers are withdrawn, and
     * its incoming files are aborted and what arrived of them deleted.
     */
    fun cancel(batchId: String) {
        io.execute {
            if (batchId.isEmpty()) return@execute
            // what is going out
            outBatches.remove(batchId)?.let { b ->
                for (t in outgoing.filter { it.batch == batchId }) {
                    outgoing.remove(t)
                    core.send(msg("file.cancel", "id" to t.id))
                }
                Notify.cancelFiles(core.ctx, b.key)
                recent.add(0, tr("Cancelled sending {file}", "file" to b.name))
                while (recent.size > 20) recent.removeAt(recent.size - 1)
                core.changed()
            }
            // what is arriving
            batches[batchId]?.let { b ->
                dropped.add(batchId)
                for (inc in incoming.values.filter { it.batch == batchId }) abort(inc.id, "cancelled here", tell = true)
                // fileFinished is called until it closes the batch and removes it. done then
                // reaches count even for files never offered yet.
                while (batches[batchId] === b) fileFinished(b, ok = false)

                Notify.cancelFiles(core.ctx, b.key)
                // Closing the batch has just put a "Received"/"Some of" line at the top of recent;
                // this replaces it.
                recent[0] = tr("Cancelled receiving {files}", "files" to trCount(b.count, "file"))
                core.changed()
            }
        }
    }

    companion object {
        // the largest file an offer may declare
        private const val FILE_MAX = 16L shl 40

        private const val CHUNK = 64 * 1024

        // outgoing chunks wait while the link has more than this queued
        private const val BACKPRESSURE = 1L shl 20

        private const val FX_HEADER = "x-garnonia-fx"

        fun mimeOf(name: String) =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"

        fun plural(n: Int, what: String) = "$n $what" + if (n == 1) "" else "s"

        /** 0..100 of `a` over `b`. */
        fun pct(a: Long, b: Long) = if (b <= 0) 100 else ((a * 100) / b).toInt().coerceIn(0, 100)
    }
}

/** Fills [buf] as far as the stream allows; returns how many bytes were read. */
internal fun readNBytesCompat(ins: InputStream, buf: ByteArray): Int {
    var got = 0
    while (got < buf.size) {
        val n = ins.read(buf, got, buf.size - got)
        // This returns fewer than buf.size only at the end of the stream, and 0 when nothing was
        // left.
        if (n < 0) break
        got += n
    }
    return got
}
