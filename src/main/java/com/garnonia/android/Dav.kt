/*
 * Serves a directory tree over WebDAV on a TLS socket: start() binds an ephemeral port and runs an
 * accept loop that gives each allowed connection its own daemon thread. serve() reads HTTP/1.1
 * request lines and headers, wraps each body in Body and passes the request to handle(). handle()
 * maps the URL through segments() and rel() to a path relative to root, then answers each method
 * with stat(), list(), entryXml() and the head()/respond() writers. Desktop metadata names are
 * hidden. Sidecar names live only in the sidecars map, which stat(), list(), GET, DELETE, COPY and
 * MOVE check before the disk and which stop() clears.
 */
package com.garnonia.android

import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * Minimal WebDAV server over [root], listening with TLS on an ephemeral port on all interfaces.
 * Only clients whose source address passes [allow] are served, and only paths under
 * /[secret]/[volume]/ reach the files.
 */
class Dav(
    private val root: File,
    private val secret: String,
    private val volume: String,
    // TLS context for the listening socket.
    private val ssl: SSLContext,
    // Peer allowlist: checked right after `accept()` and again before every request.
    private val allow: (InetAddress) -> Boolean
) {
    /**
     * Non-null only between start() and stop(); start() checks it so the socket is not bound
     * twice.
     */
    private var server: ServerSocket? = null

    /**
     * Port picked by the system at bind time, or 0 while the server is not running.
     */
    val port: Int get() = server?.localPort ?: 0

    /**
     * Reason phrases for the status line; head() writes an empty phrase for a code not in this
     * map.
     */
    private val reasons = mapOf(200 to "OK", 201 to "Created", 204 to "No Content",
        206 to "Partial Content", 207 to "Multi-Status", 400 to "Bad Request", 403 to "Forbidden",
        404 to "Not Found", 405 to "Method Not Allowed", 409 to "Conflict",
        412 to "Precondition Failed", 416 to "Range Not Satisfiable", 500 to "Internal Server Error")
    // Desktop-shell and filesystem metadata names: hidden from listings and refused on PUT.
    private val hide = Regex("^(\\.metadata_never_index.*|\\.Spotlight-V100|\\.Trashes|\\.fseventsd|\\.hidden" +
        "|\\.localized|Backups\\.backupdb|\\.ql_disable.*|\\.VolumeIcon\\.icns|\\.com\\.apple\\..*" +
        "|mach_kernel|\\.TemporaryItems|\\\$RECYCLE\\.BIN|System Volume Information|autorun\\.inf|\\.Trash(-\\d+)?)$",
        RegexOption.IGNORE_CASE)
    // Desktop sidecar files: accepted, but kept only in memory and never written to disk.
    private val sidecar = Regex(
        "^(\\.DS_Store|\\._.*|desktop\\.ini|Thumbs\\.db|ehthumbs(_vista)?\\.db|\\.directory)$",
        RegexOption.IGNORE_CASE)
    // In-memory sidecar store: relative path -> (content, modification time).
    private val sidecars = java.util.concurrent.ConcurrentHashMap<String, Pair<ByteArray, Long>>()

    /**
     * Returns at once if already started. Binding to port 0 lets the system choose a free port,
     * which is read through port. The accept loop ends when accept() throws, which is what closing
     * the socket in stop() causes. Each allowed socket gets its own thread, and any exception from
     * serve() is swallowed there.
     */
    fun start() {
        if (server != null) return
        val ss = ssl.serverSocketFactory.createServerSocket() as SSLServerSocket
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(0))
        server = ss
        thread(isDaemon = true, name = "td-dav") {
            while (!ss.isClosed) {
                val sock = runCatching { ss.accept() }.getOrNull() ?: break
                // Peer allowlist before any thread is spawned or byte read.
                if (!allow(sock.inetAddress)) { runCatching { sock.close() }; continue }
                thread(isDaemon = true, name = "td-dav-conn") { runCatching { serve(sock) } }
            }
        }
    }

    /**
     * Closing the socket makes the pending accept() fail and ends the accept loop; connection
     * threads already serving keep going until their own sockets end. All in-memory sidecar
     * contents are lost here.
     */
    fun stop() { runCatching { server?.close() }; server = null; sidecars.clear() }

    /**
     * Handles requests on one connection in sequence until end of stream, a request line with too
     * few parts, a failed handler, a Connection: close header or a peer that fails the allowlist.
     * Header names are lowercased and values trimmed. A repeated header keeps its last value, and
     * lines with no colon after the first character are ignored.
     */
    private fun serve(sock: Socket) {
        sock.use {
            // A read that stays idle for two minutes throws, which ends the connection through the
            // use block.
            sock.soTimeout = 120_000
            sock.tcpNoDelay = true
            val inp = BufferedInputStream(sock.getInputStream(), 65536)
            val out = BufferedOutputStream(sock.getOutputStream(), 65536)
            while (true) {
                val rl = readLine(inp) ?: return
                if (!allow(sock.inetAddress)) return // re-check per request on a kept-alive connection
                if (rl.isEmpty()) continue // skip stray empty lines between requests
                val parts = rl.split(' ')
                // A request line needs method, target and version, e.g. "GET /a HTTP/1.1" gives
                // three parts; anything shorter ends the connection.
                if (parts.size < 3) return
                val h = HashMap<String, String>()
                while (true) {
                    val hl = readLine(inp) ?: return
                    if (hl.isEmpty()) break
                    val i = hl.indexOf(':')
                    if (i > 0) h[hl.substring(0, i).trim().lowercase()] = hl.substring(i + 1).trim()
                }
                // Body reads only the declared body from the same buffered stream, so the next
                // request line starts right after it.
                val body = Body(inp, h)
                try {
                    handle(parts[0].uppercase(), parts[1], h, body, out)
                } catch (e: Exception) {
                    // A failed request is logged and ends the connection.
                    android.util.Log.w("GarnoNia", "${parts[0]}: $e")
                    return
                }
                body.drain() // an unread/short PUT body would desync the next keep-alive request
                out.flush()
                // Only an explicit close ends the loop; otherwise the next request is read from
                // the same stream.
                if (h["connection"].equals("close", true)) return
            }
        }
    }

    /**
     * Reads bytes up to LF, decodes them as UTF-8 and drops a trailing CR. Returns null at end of
     * stream with nothing read, or once more than 16384 bytes pile up without a newline; callers
     * treat both as the end of the connection. A partial last line before end of stream is
     * returned as it is.
     */
    private fun readLine(inp: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = inp.read()
            if (c < 0) return if (b.size() == 0) null else b.toString("UTF-8")
            if (c == '\n'.code) return b.toString("UTF-8").trimEnd('\r')
            if (b.size() > 16384) return null
            b.write(c)
        }
    }

    /**
     * One stat or listing result; size is 0 for directories and mtime is in milliseconds.
     */
    private class Entry(val name: String, val dir: Boolean, val size: Long, val mtime: Long)

    /**
     * With Content-Length, reads count down left. With chunked transfer, each hex size line sets
     * left, that many bytes are served, and then the CRLF after the chunk is consumed. A zero-size
     * chunk consumes trailer lines up to the empty one and sets done. Without either header the
     * body is empty. Example: "5\r\nhello\r\n0\r\n\r\n" yields five bytes and then -1.
     */
    private inner class Body(private val inp: InputStream, headers: Map<String, String>) : java.io.InputStream() {
        private val chunked = headers["transfer-encoding"]?.contains("chunked", true) == true
        private var left = if (chunked) 0L else (headers["content-length"]?.toLongOrNull() ?: 0L)
        private var done = !chunked && left == 0L
        val empty get() = !chunked && left == 0L
        private fun nextChunk(): Boolean {
            if (left > 0) return true; if (done) return false
            if (!chunked) { done = true; return false }
            // Chunk extensions after ';' are dropped, so "1a;x=y" gives 26; a missing or
            // unparsable size line counts as 0 and ends the body.
            val sz = readLine(inp)?.substringBefore(';')?.trim()?.toLongOrNull(16) ?: 0L
            if (sz == 0L) { do { val tl = readLine(inp) ?: "" } while (tl.isNotEmpty()); done = true; return false }
            left = sz; return true
        }
        override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (!nextChunk()) return -1
            // Never asks for more than what is left of the current chunk or content length, so
            // bytes of the next request stay in inp.
            val n = inp.read(b, off, minOf(len.toLong(), left).toInt())
            if (n < 0) { done = true; return -1 }
            left -= n
            // The CRLF ending each chunk's data is consumed here so that nextChunk() next sees a
            // size line.
            if (left == 0L && chunked) readLine(inp)
            if (left == 0L && !chunked) done = true
            return n
        }
        /**
         * Reads and discards whatever is left of the body, including a chunked trailer.
         */
        fun drain() { val buf = ByteArray(16384); while (read(buf, 0, buf.size) >= 0) {} }
    }

    /**
     * Writes the status line, the extra headers in map order, Content-Length and the blank line.
     * The body is written separately, so HEAD and ranged GET can state a length for bytes sent
     * later or not at all.
     */
    private fun head(out: OutputStream, code: Int, extra: Map<String, String>, length: Long) {
        val sb = StringBuilder("HTTP/1.1 $code ${reasons[code] ?: ""}\r\n")
        for ((k, v) in extra) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("Content-Length: ").append(length).append("\r\n\r\n")
        out.write(sb.toString().toByteArray())
    }

    private fun respond(out: OutputStream, code: Int, extra: Map<String, String> = emptyMap(), body: ByteArray = ByteArray(0)) {
        head(out, code, extra, body.size.toLong()); out.write(body)
    }

    /**
     * A formatter is built on each call: SimpleDateFormat instances are not thread-safe, and each
     * connection runs on its own thread.
     */
    private fun httpDate(t: Long): String =
        java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(t))

    /**
     * ISO 8601 UTC form used for DAV:creationdate.
     */
    private fun isoDate(t: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(t))

    /**
     * '&' is replaced first so the entities added by the later replacements are not escaped again.
     */
    private fun xml(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * Drops the query, splits on '/', removes empty segments so "//a/" equals "/a", then
     * percent-decodes each segment. Decoding comes after splitting, so an encoded %2F stays inside
     * one segment, which rel() rejects. Any decoding failure gives null, answered as 400.
     */
    private fun segments(target: String): List<String>? = runCatching {
        target.substringBefore('?').split('/').filter { it.isNotEmpty() }.map { Uri.decode(it) }
    }.getOrNull()

    /**
     * Example: /s/v/docs/a.txt with secret s and volume v gives "docs/a.txt", and /s/v gives "",
     * the volume root. "." segments are dropped, and any "..", embedded '/' or NUL makes the whole
     * result null, so a non-null result names only something at or below root.
     */
    private fun rel(segs: List<String>): String? {
        if (segs.size < 2 || segs[0] != secret || segs[1] != volume) return null
        val r = segs.drop(2).filter { it != "." }
        if (r.any { it == ".." || it.contains('/') || it.contains('\u0000') }) return null
        return r.joinToString("/")
    }

    /**
     * Reverse of rel(): re-encodes each segment under secret and volume and adds a trailing slash
     * for directories, e.g. ("a b", true) gives "/s/v/a%20b/".
     */
    private fun href(rel: String, dir: Boolean): String {
        val parts = listOf(secret, volume) + rel.split('/').filter { it.isNotEmpty() }
        return "/" + parts.joinToString("/") { Uri.encode(it) } + if (dir) "/" else ""
    }

    /**
     * The empty relative path maps to root itself.
     */
    private fun file(rel: String): File = if (rel.isEmpty()) root else File(root, rel)

    private fun base(rel: String): String = rel.substringAfterLast('/')
    /**
     * A top-level name has parent "", which is the root's relative path, so list("") finds
     * top-level sidecars.
     */
    private fun parentOf(rel: String): String = if (rel.contains('/')) rel.substringBeforeLast('/') else ""

    /**
     * An in-memory sidecar wins over the disk. A hidden or sidecar name that is not in memory
     * reports as absent, even if a file with that name exists on disk. The root entry is named
     * after volume.
     */
    private fun stat(rel: String): Entry? {
        sidecars[rel]?.let { (b, m) ->
            return Entry(base(rel), false, b.size.toLong(), m)
        }
        if (rel.isNotEmpty() && (hide.matches(base(rel)) || sidecar.matches(base(rel)))) return null
        val f = file(rel)
        if (!f.exists()) return null
        val name = if (rel.isEmpty()) volume else f.name
        return Entry(name, f.isDirectory, if (f.isDirectory) 0L else f.length(), f.lastModified())
    }

    /**
     * Lists direct children only; a missing or unreadable directory contributes no disk entries.
     */
    private fun list(rel: String): List<Entry> {
        val out = ArrayList<Entry>()
        file(rel).listFiles()?.forEach {
            if (hide.matches(it.name)) return@forEach
            if (sidecar.matches(it.name)) return@forEach
            out.add(Entry(it.name, it.isDirectory, if (it.isDirectory) 0L else it.length(), it.lastModified()))
        }
        // In-memory sidecars of this directory are listed alongside the real files.
        for ((path, pv) in sidecars) if (parentOf(path) == rel)
            out.add(Entry(base(path), false, pv.first.size.toLong(), pv.second))
        return out
    }

    /**
     * Builds one DAV:response with status 200 for all of its properties. The etag is the size in
     * hex and the mtime in whole seconds in hex: size 255 and mtime 4096000 ms give "ff-1000".
     * Quota properties come from root's file system: available is usable space, and used is total
     * minus usable, floored at 0.
     */
    private fun entryXml(href: String, e: Entry, quota: Boolean = false): String = buildString {
        append("<D:response><D:href>${xml(href)}</D:href><D:propstat><D:prop>")
        append("<D:displayname>${xml(e.name)}</D:displayname>")
        append("<D:resourcetype>${if (e.dir) "<D:collection/>" else ""}</D:resourcetype>")
        if (!e.dir) append("<D:getcontentlength>${e.size}</D:getcontentlength>")
                    .append("<D:getcontenttype>${xml(mime(e.name))}</D:getcontenttype>")
        append("<D:getlastmodified>${httpDate(e.mtime)}</D:getlastmodified>")
        append("<D:creationdate>${isoDate(e.mtime)}</D:creationdate>")
        val v = e.size.toString(16); val ts = (e.mtime / 1000).toString(16)
        append("<D:getetag>\"$v-$ts\"</D:getetag>")
        if (quota) {
            append("<D:quota-available-bytes>${root.usableSpace}</D:quota-available-bytes>")
            append("<D:quota-used-bytes>${(root.totalSpace - root.usableSpace).coerceAtLeast(0L)}</D:quota-used-bytes>")
        }
        append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>")
    }

    /**
     * The extension is lowercased; a name with no dot gives an empty extension and falls back to
     * application/octet-stream.
     */
    private fun mime(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    private fun multistatus(out: OutputStream, body: String) {
        val full = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">$body</D:multistatus>"
        respond(out, 207, mapOf("Content-Type" to "application/xml; charset=utf-8"), full.toByteArray())
    }

    /**
     * Dispatches on the uppercased method. OPTIONS is answered for any target, and the bare root
     * and /secret are answered as a synthetic directory. Paths under /secret/volume go through
     * rel(). Any other path gets 404, and so does one that rel() rejects, such as one containing
     * "..".
     */
    private fun handle(method: String, target: String, h: Map<String, String>, body: Body, out: OutputStream) {
        if (method == "OPTIONS") {
            respond(out, 200, mapOf(
                "DAV" to "1, 2",
                "MS-Author-Via" to "DAV",
                "Allow" to "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, PROPPATCH, MKCOL, COPY, MOVE, LOCK, UNLOCK",
            ))
            return
        }
        // Bad percent-encoding makes segments() return null.
        val segs = segments(target) ?: return respond(out, 400)

        // The bare root or the secret segment alone: answered as a synthetic directory.
        if (segs.isEmpty() || (segs.size == 1 && segs[0] == secret)) {
            // GET and HEAD on these synthetic paths answer 200 with an empty body; other methods
            // get 405.
            if (method != "PROPFIND") {
                return respond(out, when (method) { "GET", "HEAD" -> 200; else -> 405 })
            }
            // The time is the current one because nothing on disk backs this entry. Depth is
            // ignored, so no children, not even the volume, are listed.
            val dirEntry = Entry(segs.lastOrNull() ?: "/", true, 0, System.currentTimeMillis())
            val href = "/" + segs.joinToString("/") { Uri.encode(it) } + if (segs.isEmpty()) "" else "/"
            return multistatus(out, entryXml(href, dirEntry))
        }

        // A non-null rel() result means the path lies inside the volume; each branch below writes
        // one response.
        rel(segs)?.let { relp ->
            val name = base(relp)
            when (method) {
            // stateless locks: a fresh token, nothing is stored or enforced
            "LOCK" -> {
                // The same random token appears in the body and, inside angle brackets, in the
                // Lock-Token header. The reported 600-second timeout is never tracked.
                val tok = "opaquelocktoken:${java.util.UUID.randomUUID()}"
                val xml = (
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>" +
                    "<D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope>" +
                    "<D:depth>0</D:depth><D:timeout>Second-600</D:timeout>" +
                    "<D:locktoken><D:href>$tok</D:href></D:locktoken>" +
                    "</D:activelock></D:lockdiscovery></D:prop>"
                ).toByteArray()
                respond(out, 200, mapOf("Content-Type" to "application/xml; charset=utf-8", "Lock-Token" to "<$tok>"), xml)
            }
            "UNLOCK" -> respond(out, 204)
            "PROPFIND" -> {
                // Depth 0 returns only the target. Any other or missing Depth adds direct children
                // once, not recursively, and only for a directory.
                val e = stat(relp) ?: return respond(out, 404)
                val xml = StringBuilder(entryXml(href(relp, e.dir), e, relp.isEmpty()))
                if (e.dir && h["depth"] != "0") list(relp).forEach {
                    // A child of the root gets "/s/v/name"; a deeper child joins relp and its
                    // name.
                    xml.append(entryXml(href(if (relp.isEmpty()) it.name else "$relp/${it.name}", it.dir), it))
                }
                multistatus(out, xml.toString())
            }
            "GET", "HEAD" -> {
                val e = stat(relp) ?: return respond(out, 404)
                if (e.dir) return respond(out, 200, mapOf("Content-Type" to "text/plain"))
                // Single byte range: "start-end", "start-" or "-suffix".
                val total = e.size
                var start = 0L
                var end = total - 1L
                var ranged = false
                var unsatisfiable = false
                // Only one range is matched. A list such as "bytes=0-1,5-6" does not match, so the
                // whole file is sent with 200. Range is ignored for an empty file.
                val rng = Regex("^bytes=(\\d*)-(\\d*)$").find(h["range"] ?: "")
                if (rng != null && total > 0) {
                    ranged = true
                    val s = rng.groupValues[1]; val en = rng.groupValues[2]
                    if (s.isNotEmpty()) start = s.toLong()
                    // An end counts only together with a start and is clamped to the last byte:
                    // with total 1000, "bytes=900-2000" gives 900-999.
                    if (en.isNotEmpty() && s.isNotEmpty()) end = en.toLong().coerceAtMost(total - 1)
                    // Suffix form: with total 1000, "bytes=-100" gives 900-999, and a suffix
                    // longer than the file starts at 0. "bytes=-" keeps 0 to total-1 and is still
                    // answered with 206.
                    if (s.isEmpty() && en.isNotEmpty()) start = (total - en.toLong()).coerceAtLeast(0)
                    // With total 1000, "bytes=1000-" gives start 1000 after end 999, so the answer
                    // is 416.
                    if (start > end) unsatisfiable = true
                }
                if (unsatisfiable) {
                    return respond(out, 416, mapOf("Content-Range" to "bytes */$total"))
                }
                // Length of the span to send; without a Range header this is the whole size.
                val rangedLen = if (total > 0) end - start + 1 else 0L
                val headers = linkedMapOf(
                    "Content-Type" to mime(name),
                    "Last-Modified" to httpDate(e.mtime),
                    "Accept-Ranges" to "bytes",
                )
                if (ranged) headers["Content-Range"] = "bytes $start-$end/$total"
                val code = if (ranged) 206 else 200
                // HEAD gets the same status, headers and length as GET, but no body.
                head(out, code, headers, rangedLen)
                if (method != "HEAD" && rangedLen != 0L) {
                    // Sidecar content is copied straight from memory at the computed offset.
                    sidecars[relp]?.let { (b, _) -> out.write(b, start.toInt(), rangedLen.toInt()); return }
                    FileInputStream(file(relp)).use { fis ->
                        var skip = start
                        // skip() may skip fewer bytes than asked, so it loops until start is
                        // reached or a call makes no progress.
                        while (skip > 0) { val s = fis.skip(skip); if (s <= 0) break; skip -= s }
                        val buf = ByteArray(65536); var remaining = rangedLen
                        while (remaining > 0) {
                            // Copies at most rangedLen bytes in 64 KiB pieces and stops early if
                            // the file ends first.
                            val n = fis.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                            if (n < 0) break
                            out.write(buf, 0, n); remaining -= n
                        }
                    }
                }
            }
            "PUT" -> {
                // The volume root cannot be replaced by a file.
                if (relp.isEmpty()) return respond(out, 405)
                // Sidecars are kept in memory only; content beyond 4 MiB is read and dropped.
                if (sidecar.matches(name)) {
                    val bb = ByteArrayOutputStream()
                    val buf = ByteArray(16384); var n: Int
                    // Writing stops once the buffer holds 4 MiB or more, but the body is still
                    // read to its end so the stream stays aligned with the next request.
                    while (body.read(buf, 0, buf.size).also { n = it } >= 0) if (bb.size() < 4 * 1024 * 1024) bb.write(buf, 0, n)
                    // The modification time is the upload time; another PUT to the same path
                    // replaces the entry.
                    sidecars[relp] = Pair(bb.toByteArray(), System.currentTimeMillis())
                    return respond(out, 201)
                }
                // Hidden names are refused, unlike sidecar names, which are accepted into memory.
                if (hide.matches(name)) return respond(out, 403)
                val f = file(relp)
                // Missing parent directories are never created implicitly.
                val pn = f.parentFile
                // The parent must already be a directory; a missing parent, or a parent that is a
                // file, gives 409.
                if (pn == null || !pn.isDirectory) return respond(out, 409)
                // Replacing an existing file answers 204, a new file 201.
                val pre = f.exists()
                val result = runCatching {
                    // Opening the stream truncates an existing file before the body is read; any
                    // failure while opening or copying is answered with 409.
                    FileOutputStream(f).use { os -> body.copyTo(os, 65536) }
                }
                if (result.isFailure) return respond(out, 409)
                respond(out, if (pre) 204 else 201)
            }
            "MKCOL" -> {
                // mkdir() creates one level only, so a request for "a/b" when "a" does not exist
                // returns false and gets 409.
                val f = file(relp)
                // An existing resource is 405; parents are not created, so a missing parent is 409.
                respond(out, when { f.exists() -> 405; f.mkdir() -> 201; else -> 409 })
            }
            "DELETE" -> {
                // A sidecar is removed only from memory, and the disk is not touched in that case.
                if (sidecars.remove(relp) != null) return respond(out, 204)
                // Never remove the volume root.
                if (relp.isEmpty()) return respond(out, 403)
                val f = file(relp); if (!f.exists()) return respond(out, 404)
                val prefix = "$relp/"
                // Sidecars under the deleted directory go too. The match uses a "relp/" prefix, so
                // deleting "a" keeps a sibling such as "ab".
                sidecars.keys.removeAll { it.startsWith(prefix) }
                // deleteRecursively() removes the whole tree and returns false if any part is
                // left, which is answered with 409.
                val ok = f.deleteRecursively()
                respond(out, if (ok) 204 else 409)
            }
            "PROPPATCH" -> {
                // Property changes are acknowledged and ignored.
                multistatus(out, "<D:response><D:href>${xml(href(relp, false))}</D:href>" +
                    "<D:propstat><D:prop/><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>")
            }
            "COPY", "MOVE" -> {
                // The destination must resolve inside this volume.
                val destRel = h["destination"]?.let { runCatching { Uri.parse(it).encodedPath }.getOrNull() }
                    ?.let { rel(segments(it) ?: return@let null) }
                // Destination may be a full URL; only its encoded path is used, passed through
                // segments() and rel(). A destination outside /secret/volume/ or at the volume
                // root gives 400, and so does a source at the root.
                if (destRel == null || destRel.isEmpty() || relp.isEmpty()) return respond(out, 400)
                // Onto itself: refused (403, RFC 4918) before anything is deleted or moved.
                if (destRel == relp) return respond(out, 403)
                // Overwrite defaults to true; only "F", in either case, turns it off.
                val overwrite = (h["overwrite"] ?: "").equals("F", true).not()
                // sidecar source or destination: only the in-memory entry moves
                val sv = sidecars[relp]
                // If the source is in memory, or the destination has a sidecar name, only the
                // sidecars map changes and the disk is not touched; the answer is 201 either way.
                if (sv != null || sidecar.matches(base(destRel))) {
                    if (sv != null) sidecars[destRel] = sv
                    if (method == "MOVE") sidecars.remove(relp)
                    return respond(out, 201)
                }
                val src = file(relp); val dst = file(destRel)
                if (!src.exists()) return respond(out, 404)
                val existed = dst.exists()
                if (existed && !overwrite) return respond(out, 412)
                // An existing destination is deleted before the copy or move; with Overwrite F it
                // has already been answered with 412.
                if (existed) dst.deleteRecursively()
                // MOVE tries a rename first and falls back to copying and then deleting the
                // source, e.g. when renameTo() fails across file systems.
                val ok = if (method == "MOVE")
                    (src.renameTo(dst) || (src.copyRecursively(dst) && src.deleteRecursively()))
                else src.copyRecursively(dst)
                // 204 when something was replaced, 201 when the destination is new, 409 on any
                // failure.
                respond(out, if (ok) (if (existed) 204 else 201) else 409)
            }
            else -> respond(out, 405)
        }
            // Returning here skips the 404 below, which answers paths outside the volume.
            return
        }
        // A path outside /{secret}/{volume}/.
        respond(out, 404)
    }

}
