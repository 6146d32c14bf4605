/*
 * Runs a TLS peer server that answers HTTP/1.1 requests and WebSocket connections. PeerServer
 * accepts each connection on its own daemon thread and parses request lines and headers. It passes
 * plain requests to the Handler with a Body stream that limits reads to the declared length or
 * chunked encoding. Upgrade requests are handed to the WebSocket path, which reads frames on the
 * connection thread. There, Ws queues outgoing frames for a separate writer thread so that senders
 * never block on the socket.
 */
package com.garnonia.android

import android.util.Base64
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue

import javax.net.ssl.SSLServerSocket

import kotlin.concurrent.thread

/**
 * start must succeed before port or running report a live server. Both getters read the same
 * nullable socket field that start and stop update under the instance lock.
 */
class PeerServer(private val handler: Handler) {

    private var server: ServerSocket? = null
    val port: Int get() = server?.localPort ?: 0
    val running: Boolean get() = server != null

    interface Handler {
        fun onRequest(
            method: String, path: String, headers: Map<String, String>,
            body: InputStream, out: OutputStream, sock: Socket,
        )
        fun onOpen(ws: Ws)
        fun onText(ws: Ws, text: String)
        fun onClose(ws: Ws)
    }

    /**
     * Calling it again while a server is open returns true without rebinding. It returns false if
     * the TLS context cannot be obtained or if neither bind succeeds.
     */
    @Synchronized
    fun start(): Boolean {
        if (server != null) return true
        val ssl = runCatching { ShareKey.ssl() }.fold({ it }, { e ->
            Log.w("GarnoNia", "peer: no key (${e.message})"); return false
        })
        val sock = ssl.serverSocketFactory.createServerSocket() as SSLServerSocket
        sock.reuseAddress = true
        // Tries the fixed PEER_PORT first and falls back to port 0, an ephemeral port, so port
        // reports whichever bind worked.
        val bound = runCatching { sock.bind(InetSocketAddress(PEER_PORT)) }.isSuccess
                || runCatching { sock.bind(InetSocketAddress(0)) }.isSuccess
        if (!bound) {
            runCatching { sock.close() }
            return false
        }
        server = sock
        thread(isDaemon = true, name = "td-peer") {
            while (!sock.isClosed) {
                // When stop closes the listening socket, accept fails, getOrNull gives null, and
                // the loop ends.
                val c = runCatching { sock.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "td-peer-conn") {
                    // A failure anywhere in serve closes that connection only; other connections
                    // and the accept loop continue.
                    runCatching { serve(c) }.onFailure { runCatching { c.close() } }
                }
            }
        }
        Log.i("GarnoNia", "peer: hosting on $port")
        return true
    }

    @Synchronized
    fun stop() {
        runCatching { server?.close() }
        server = null
    }

    /**
     * Loops over requests on one keep-alive connection. A request line with fewer than three
     * space-separated parts ends the connection, and so does end of input inside the headers. The
     * socket is closed in every exit path.
     */
    private fun serve(sock: Socket) {
        sock.soTimeout = 30_000
        sock.tcpNoDelay = true
        val inp = BufferedInputStream(sock.getInputStream(), 65536)
        val out = BufferedOutputStream(sock.getOutputStream(), 65536)
        try {
            while (true) {
                val request = readLine(inp) ?: break
                if (request.isEmpty()) continue
                val parts = request.split(' ')
                if (parts.size < 3) break
                val headers = HashMap<String, String>()
                while (true) {
                    val h = readLine(inp) ?: return
                    if (h.isEmpty()) break
                    val i = h.indexOf(':')
                    // Header names are lowercased, so lookups use lowercase keys. A repeated name
                    // keeps its last value, and only the first 64 distinct names are stored.
                    if (i > 0 && headers.size < 64)
                        headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
                }
                if (headers["upgrade"]?.equals("websocket", ignoreCase = true) == true) {
                    websocket(sock, inp, out, headers)
                    return
                }
                val body = Body(inp, headers)
                handler.onRequest(parts[0].uppercase(), parts[1], headers, body, out, sock)
                // Any body bytes the handler left unread are skipped so the next request line is
                // read from the right position.
                body.drain()
                out.flush()
                if (headers["connection"]?.equals("close", ignoreCase = true) == true) return
            }
        } finally {
            runCatching { sock.close() }
        }
    }

    /**
     * A missing key gets a 400 response, and the socket is then closed by serve. The accept value
     * is the Base64 of the SHA-1 of the client key followed by the fixed GUID.
     */
    private fun websocket(sock: Socket, inp: InputStream, out: OutputStream, headers: Map<String, String>) {
        val key = headers["sec-websocket-key"] ?: run { respond(out, 400); return }
        val sha = MessageDigest.getInstance("SHA-1")
            .digest((key + WS_GUID).toByteArray())
        val accept = Base64.encodeToString(sha, Base64.NO_WRAP)
        out.write(
            ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept" + "\r\n\r\n").toByteArray()
        )
        out.flush()
        // Removes the 30-second HTTP read timeout, because an idle WebSocket can wait for frames
        // indefinitely.
        sock.soTimeout = 0
        val peer = Ws(sock, out)
        peer.startWriter()
        handler.onOpen(peer)
        try {
            val msg = ByteArrayOutputStream()
            var op = -1
            while (true) {
                val b0 = inp.read(); if (b0 < 0) break
                val b1 = inp.read(); if (b1 < 0) break
                val fin = b0 and 0x80 != 0
                val code = b0 and 0x0f
                val masked = b1 and 0x80 != 0
                // A 7-bit length of 126 means a 16-bit length follows, and 127 means a 64-bit
                // length follows. For example, bytes 126, 0x01, 0x2C give 300.
                var len = (b1 and 0x7F).toLong()
                len = when {
                    len == 126L -> ((readByte(inp) shl 8) or readByte(inp)).toLong()
                    len == 127L -> (0 until 8).fold(0L) { a, _ -> (a shl 8) or readByte(inp).toLong() }
                    else -> len
                }
                // Caps both a single frame and the total reassembled message at 16 shl 20, which
                // is 16,777,216 bytes. The negative check rejects a 64-bit length with its top bit
                // set.
                if (len < 0 || len > 16L shl 20 || msg.size() + len > 16L shl 20) throw IOException("frame too large")
                val mask = if (masked) ByteArray(4).also { readFully(inp, it) } else null
                val payload = ByteArray(len.toInt())
                readFully(inp, payload)
                // Client frames carry a 4-byte mask, and byte i is XORed with mask byte i mod 4.
                mask?.let { m -> for (i in payload.indices) payload[i] = (payload[i].toInt() xor m[i and 3].toInt()).toByte() }
                when (code) {
                    // A text or binary frame starts a new message and records its opcode, and
                    // continuation frames append to it. On the final fragment only text is
                    // delivered, and binary messages are discarded. Control frames in between
                    // leave the partial message alone.
                    0x1, 0x2, 0x0 -> {
                        if (code != 0) { msg.reset(); op = code }
                        msg.write(payload)
                        if (fin) {
                            if (op == 0x1) handler.onText(peer, msg.toString("UTF-8"))
                            msg.reset()
                            op = -1
                        }
                    }
                    0x8 -> { peer.close(); return }
                    // A ping is answered with a pong that carries the same payload.
                    0x9 -> peer.frame(0xA, payload)
                    0xA -> Unit
                    else -> throw IOException("opcode $code")
                }
            }
        } catch (e: Exception) {
            if (e !is EOFException && e !is SocketException) Log.w("GarnoNia", "peer: socket ended", e)
        } finally {
            peer.close()
            handler.onClose(peer)
        }
    }

    class Ws(val sock: Socket, private val out: OutputStream) {
        private val queue = LinkedBlockingQueue<ByteArray>()
        /**
         * Counts payload bytes of queued text frames: send adds them and the writer subtracts them
         * after writing.
         */
        private val pending = java.util.concurrent.atomic.AtomicLong()
        @Volatile var open = true
            private set
        var tag: Any? = null
        /** Last time anything was received from the peer, in milliseconds. */
        @Volatile var lastRx = System.currentTimeMillis()
        /** Text payload bytes queued to this peer and not yet written. */
        fun queued(): Long = pending.get()
        val address: String get() = sock.inetAddress?.hostAddress ?: ""

        /**
         * Returns false once the socket is closing. Otherwise it queues without waiting, so
         * queued() is the only backpressure signal.
         */
        fun send(text: String): Boolean {
            if (!open) return false
            val payload = text.toByteArray()
            pending.addAndGet(payload.size.toLong())
            queue.offer(encode(0x1, payload))
            return true
        }

        fun frame(op: Int, data: ByteArray) {
            if (open) queue.offer(encode(op, data))
        }

        /**
         * Writes queued frames in order until it takes the empty sentinel. It also stops when the
         * connection is no longer open and the queue is empty. It flushes only when the queue runs
         * empty, which batches bursts into fewer writes.
         */
        fun startWriter(): Thread = thread(isDaemon = true, name = "td-peer-ws") {
            try {
                while (open || queue.isNotEmpty()) {
                    val f = queue.poll(1, java.util.concurrent.TimeUnit.SECONDS) ?: continue
                    if (f.isEmpty()) break
                    out.write(f)
                    if (queue.isEmpty()) out.flush()
                    // account text frames back out of the backlog
                    if (f.size > 1 && (f[0].toInt() and 0x0F) == 0x1)
                        pending.addAndGet(-payloadLen(f))
                }
            } catch (_: Exception) {
            } finally {
                // Any write failure marks the peer closed, so later send calls return false.
                open = false
                runCatching { out.flush() }
                runCatching { sock.close() }
            }
        }

        fun close() {
            // A second call does nothing, so only one close frame and one sentinel are ever
            // queued.
            if (!open) return
            // queue a close frame, then the empty sentinel that stops the writer
            runCatching { queue.offer(encode(0x8, ByteArray(0))) }
            open = false
            queue.offer(ByteArray(0))
        }

        // text frame header never exceeds 10 bytes: read the length back out
        private fun payloadLen(f: ByteArray): Long {
            // Works only because server frames are unmasked, so the length bytes follow the opcode
            // byte directly.
            val b1 = f[1].toInt() and 0x7F
            return when (b1) {
                126 -> (((f[2].toInt() and 0xFF) shl 8) or (f[3].toInt() and 0xFF)).toLong()
                127 -> (2..9).fold(0L) { a, i -> (a shl 8) or (f[i].toLong() and 0xFFL) }
                else -> b1.toLong()
            }
        }

        /**
         * Always sets the FIN bit and never masks, so each call produces one complete frame. For
         * example, 300 bytes of text gives header 0x81, 126, 0x01, 0x2C.
         */
        private fun encode(op: Int, data: ByteArray): ByteArray {
            val n = data.size
            val header = when {
                n < 126 -> byteArrayOf((0x80 or op).toByte(), n.toByte())
                n < 65536 -> byteArrayOf((0x80 or op).toByte(), 126, (n shr 8).toByte(), n.toByte())
                else -> ByteArray(10).also {
                    it[0] = (0x80 or op).toByte(); it[1] = 127
                    for (i in 0 until 8) it[9 - i] = (n.toLong() shr (8 * i)).toByte()
                }
            }
            return header + data
        }
    }

    class Body(private val inp: InputStream, headers: Map<String, String>) : InputStream() {
        /**
         * Chunked encoding takes precedence over Content-Length. A request with neither header has
         * an empty body, so reads return -1 at once.
         */
        private val chunked = headers["transfer-encoding"]?.contains("chunked", true) == true
        val length: Long = if (chunked) -1 else headers["content-length"]?.toLongOrNull() ?: 0
        private var left = if (chunked) 0L else length
        private var done = !chunked && left == 0L

        private fun nextChunk(): Boolean {
            if (left > 0) return true
            if (done) return false
            if (!chunked) { done = true; return false }
            // Chunk sizes are hex, and extensions after a semicolon are ignored. For example,
            // "1a;x=1" gives 26 bytes. An unreadable size counts as zero and ends the body.
            val size = readLine(inp).orEmpty().substringBefore(';').trim().toLongOrNull(16) ?: 0L
            // The zero-size chunk is followed by optional trailer lines up to a blank line. All of
            // them are consumed and discarded.
            if (size == 0L) { while (readLine(inp)?.isNotEmpty() == true) {}; done = true; return false }
            left = size
            return true
        }

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!nextChunk()) return -1
            val n = inp.read(b, off, minOf(len.toLong(), left).toInt())
            if (n < 0) { done = true; return -1 }
            left -= n
            // Consumes the CRLF that ends each chunk's data before the next size line is read.
            if (left == 0L && chunked) readLine(inp)
            if (left == 0L && !chunked) done = true
            return n
        }

        /**
         * Reads and discards the rest of the body until end of body.
         */
        fun drain() { val b = ByteArray(16384); while (read(b) >= 0) {} }
    }

    companion object {
        const val PEER_PORT = 47806
        private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        private val reasons = mapOf(
            200 to "OK", 400 to "Bad Request", 403 to "Forbidden", 404 to "Not Found",
            409 to "Conflict", 500 to "Internal Server Error",
        )

        /**
         * A status code missing from reasons is sent with an empty reason phrase. Callers must
         * flush the stream themselves.
         */
        fun respond(
            out: OutputStream, code: Int,
            body: ByteArray = ByteArray(0), type: String = "text/plain",
        ) {
            out.write(
                ("HTTP/1.1 $code ${reasons[code] ?: ""}\r\nContent-Type: $type\r\n" +
                    "Content-Length: ${body.size}\r\n\r\n").toByteArray()
            )
            out.write(body)
        }

        /** Header of a streamed 200; without a length the connection is marked to close. */
        fun streamHead(out: OutputStream, length: Long = -1) {
            out.write(
                ("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n" +
                    (if (length >= 0) "Content-Length: $length\r\n" else "Connection: close\r\n") +
                    "\r\n").toByteArray()
            )
        }

        /**
         * Returns null at end of input when nothing was read, or once a line grows past 16384
         * bytes. A trailing carriage return is removed.
         */
        fun readLine(inp: InputStream): String? {
            val line = ByteArrayOutputStream()
            while (true) {
                val c = inp.read()
                if (c < 0) return if (line.size() == 0) null else line.toString("UTF-8")
                if (c == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
                if (line.size() > 16384) return null
                line.write(c)
            }
        }

        private fun readByte(inp: InputStream): Int {
            val c = inp.read(); if (c < 0) throw EOFException(); return c
        }

        /**
         * Loops because a single read may return fewer bytes than asked. End of input before the
         * array is full throws EOFException.
         */
        private fun readFully(inp: InputStream, b: ByteArray) {
            var off = 0
            while (off < b.size) {
                val n = inp.read(b, off, b.size - off)
                if (n < 0) throw EOFException()
                off += n
            }
        }
    }
}
