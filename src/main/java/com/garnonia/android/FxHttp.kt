/*
 * Sends one GET or PUT per fresh socket, each with Connection: close, building the request head by
 * hand and parsing only the status code and the two framing headers of the reply. get returns a
 * Body that streams through Chunked or Limited over the buffered socket input, and closing that
 * Body closes the socket. put streams the caller's bytes, reads only the status code, and closes
 * the socket itself. connect runs the opened callback before it sets the options below, so any
 * no-delay, timeout or buffer sizes the callback sets are replaced.
 */
package com.garnonia.android

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

// A minimal HTTP/1.1 client over a plain socket. The caller gets the socket through `opened`
// before it connects, so it can bind or configure it first.
object FxHttp {

    /**
     * Used as the socket read timeout, so it limits each blocking read, not a whole transfer.
     */
    private const val TIMEOUT_MS = 30_000

    /// A GET response whose body streams from the socket.
    class Body(val code: Int, input: InputStream, private val socket: Socket) :
        FilterInputStream(input) {
        /**
         * Closes the socket rather than the wrapped stream, and any failure while closing is
         * ignored.
         */
        override fun close() {
            runCatching { socket.close() }
        }
    }

    fun get(host: String, port: Int, path: String, token: String, opened: (Socket) -> Unit): Body {
        val socket = connect(host, port, opened)
        try {
            val out = socket.getOutputStream()
            out.write(head("GET", host, port, path, token, null))
            out.flush()
            val input = BufferedInputStream(socket.getInputStream(), 256 * 1024)
            val head = readHead(input)
            // Chunked framing takes priority over Content-Length. With no length, Limited gets -1
            // and reads until the server closes, which works because every request asks for
            // Connection: close.
            val body = if (head.chunked) Chunked(input) else Limited(input, head.length)
            return Body(head.code, body, socket)
        } catch (e: Exception) {
            // Until the Body is returned, nothing else owns the socket, so every failure path
            // closes it here.
            runCatching { socket.close() }
            throw e
        }
    }

    fun put(
        host: String,
        port: Int,
        path: String,
        token: String,
        length: Long,
        opened: (Socket) -> Unit,
        write: (OutputStream) -> Unit,
    ): Int = connect(host, port, opened).use { socket ->
        val out = BufferedOutputStream(socket.getOutputStream(), 256 * 1024)
        // The head and body share one buffer, so write must not close the stream.
        out.write(head("PUT", host, port, path, token, length))
        write(out)
        // Flushing is needed before the reply is read, or buffered bytes could stay unsent.
        out.flush()
        // The reply body is never read, and use closes the socket once the code is parsed.
        readHead(BufferedInputStream(socket.getInputStream())).code
    }

    private fun connect(host: String, port: Int, opened: (Socket) -> Unit): Socket {
        val socket = Socket()
        opened(socket)
        socket.tcpNoDelay = true
        socket.soTimeout = TIMEOUT_MS
        socket.receiveBufferSize = 1024 * 1024
        socket.sendBufferSize = 1024 * 1024
        // This 5000 ms connect timeout is separate from the read timeout set above.
        socket.connect(InetSocketAddress(host, port), 5000)
        return socket
    }

    private fun head(method: String, host: String, port: Int, path: String, token: String, length: Long?): ByteArray =
        buildString {
            // A literal IPv6 host needs brackets, so "::1" on port 80 becomes "[::1]:80".
            val address = if (':' in host) "[$host]" else host
            append("$method $path HTTP/1.1\r\nHost: $address:$port\r\n")
                .append("x-garnonia-fx: $token\r\nConnection: close\r\n")
            if (length != null) {
                append("Content-Type: application/octet-stream\r\n")
                append("Content-Length: $length\r\n")
            }
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)

    private class Head(val code: Int, val length: Long, val chunked: Boolean)

    /**
     * Reads one byte at a time so that nothing past the blank line is taken from the stream,
     * leaving the body's first byte for the framing stream.
     */
    private fun readHead(input: InputStream): Head {
        var line = StringBuilder()
        var first: String? = null
        var length = -1L
        var chunked = false
        var size = 0
        while (true) {
            val byte = input.read()
            if (byte < 0) throw IOException("the connection closed")
            // A head over 16 KiB leaves the loop and fails with the exception at the end.
            if (++size > 16 * 1024) break
            if (byte != '\n'.code) {
                line.append(byte.toChar())
                continue
            }
            val text = line.toString().trimEnd('\r')
            line = StringBuilder()
            if (text.isEmpty()) {
                // The status code is the second space-separated token, so "HTTP/1.1 204 No
                // Content" gives 204.
                val code = first?.split(' ')?.getOrNull(1)?.toIntOrNull()
                    ?: throw IOException("bad response")
                return Head(code, length, chunked)
            }
            if (first == null) {
                first = text
                continue
            }
            val colon = text.indexOf(':')
            // Lines with no colon, or with one at the start, are skipped.
            if (colon <= 0) continue
            // Names match in any case. For Transfer-Encoding only the last coding counts, so
            // "gzip, chunked" means chunked.
            when (text.substring(0, colon).trim().lowercase()) {
                "content-length" -> length = text.substring(colon + 1).trim().toLongOrNull() ?: -1L
                "transfer-encoding" ->
                    chunked = text.substring(colon + 1).lowercase().split(',')
                        .map { it.trim() }.lastOrNull() == "chunked"
            }
        }
        throw IOException("bad response")
    }

    /// Exactly [left] bytes, then end of stream; a negative [left] reads to the end.
    private class Limited(input: InputStream, private var left: Long) : FilterInputStream(input) {
        override fun read(): Int {
            if (left == 0L) return -1
            val byte = super.read()
            // A negative count never changes, so an unlimited stream stays unlimited.
            if (byte >= 0 && left > 0) left -= 1
            return byte
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (left == 0L) return -1
            // The request is capped at the bytes left: with 10 left and a 4096-byte buffer, only
            // 10 are asked for.
            val want = if (left < 0) length else minOf(length.toLong(), left).toInt()
            val read = super.read(buffer, offset, want)
            if (read < 0) {
                // A transfer that ends before the length it promised is a failure, not silence.
                if (left > 0) throw IOException("the transfer stopped")
                return -1
            }
            if (left > 0) left -= read
            return read
        }
    }

    /// Chunked transfer, passed through as a byte stream until the terminal chunk.
    private class Chunked(private val input: InputStream) : InputStream() {
        private var left = 0L
        private var done = false

        private fun line(): String {
            val out = StringBuilder()
            while (true) {
                val byte = input.read()
                if (byte < 0) throw IOException("the transfer stopped")
                if (byte == '\n'.code) return out.toString().trimEnd('\r')
                if (out.length > 1024) throw IOException("bad chunk")
                out.append(byte.toChar())
            }
        }

        private fun next(): Boolean {
            if (done) return false
            if (left == 0L) {
                // A trailer may follow the last chunk and is skipped up to its own blank line.
                left = line().substringBefore(';').trim().toLongOrNull(16)
                    ?: throw IOException("bad chunk")
                if (left == 0L) {
                    done = true
                    while (line().isNotEmpty()) Unit
                    return false
                }
            }
            return true
        }

        override fun read(): Int {
            if (!next()) return -1
            val byte = input.read()
            if (byte < 0) throw IOException("the transfer stopped")
            // After a chunk's last data byte, its trailing CRLF is consumed so the next size line
            // is read from its start.
            if (--left == 0L) line()
            return byte
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (!next()) return -1
            // Reads never cross the end of the current chunk, so a size line is never copied out
            // as data.
            val read = input.read(buffer, offset, minOf(length.toLong(), left).toInt())
            if (read < 0) throw IOException("the transfer stopped")
            left -= read
            if (left == 0L) line()
            return read
        }
    }

}
