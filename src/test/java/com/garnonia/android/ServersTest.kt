package com.garnonia.android

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files as NioFiles
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dav and PeerServer read real requests from a loopback connection (their per-connection loop, without TLS). */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private fun exchange(server: Any, request: ByteArray): String {
        val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val c = Socket(ss.inetAddress, ss.localPort).apply { soTimeout = 5000 }
        val s = ss.accept(); ss.close()
        val serve = server.javaClass.getDeclaredMethod("serve", Socket::class.java).apply { isAccessible = true }
        thread { runCatching { serve.invoke(server, s) } }
        c.getOutputStream().write(request)
        return c.use { String(it.getInputStream().readBytes()) }
    }

    @Test fun davAnswersOptionsListingAndOverwriteRefusal() {
        val root = NioFiles.createTempDirectory("dav").toFile()
        File(root, "a&b.txt").writeText("x"); File(root, "c.txt").writeText("y")
        val dav = Dav(root, "s", "v", SSLContext.getDefault()) { true }
        val opts = exchange(dav, "OPTIONS /s/v/ HTTP/1.1\r\nConnection: close\r\n\r\n".toByteArray())
        assertTrue(opts, opts.startsWith("HTTP/1.1 200 OK\r\n") && "DAV: 1, 2\r\n" in opts && "MS-Author-Via: DAV\r\n" in opts)
        val list = exchange(dav, "PROPFIND /s/v/ HTTP/1.1\r\nDepth: 1\r\nConnection: close\r\n\r\n".toByteArray())
        assertTrue(list, "<D:href>/s/v/a%26b.txt</D:href>" in list && "<D:displayname>a&amp;b.txt</D:displayname>" in list)
        val move = exchange(dav, ("MOVE /s/v/a%26b.txt HTTP/1.1\r\nDestination: https://h/s/v/c.txt\r\n" +
            "Overwrite: F\r\nConnection: close\r\n\r\n").toByteArray())
        assertTrue(move, move.startsWith("HTTP/1.1 412 "))
        assertEquals("y", File(root, "c.txt").readText())
        // A move onto itself (Overwrite allowed) is refused and the file kept.
        val self = exchange(dav, "MOVE /s/v/c.txt HTTP/1.1\r\nDestination: https://h/s/v/c.txt\r\nConnection: close\r\n\r\n".toByteArray())
        assertTrue(self, self.startsWith("HTTP/1.1 403 "))
        assertEquals("y", File(root, "c.txt").readText())
    }

    @Test fun peerServerServesRequestsAndUpgradesWebSockets() {
        val seen = ArrayList<String>()
        val server = PeerServer(object : PeerServer.Handler {
            override fun onRequest(method: String, path: String, headers: Map<String, String>,
                                   body: InputStream, out: OutputStream, sock: Socket) {
                seen += "$method $path"; PeerServer.respond(out, 200, "hi".toByteArray())
            }
            override fun onOpen(ws: PeerServer.Ws) { seen += "open" }
            override fun onText(ws: PeerServer.Ws, text: String) {}
            override fun onClose(ws: PeerServer.Ws) {}
        })
        val got = exchange(server, "get /peer/x HTTP/1.1\r\nConnection: close\r\n\r\n".toByteArray())
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi", got)
        // RFC 6455's sample key, followed by a masked close frame.
        val ws = exchange(server, "GET /ws HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n".toByteArray() +
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n".toByteArray() + byteArrayOf(-120, -128, 0, 0, 0, 0))
        assertTrue(ws, ws.startsWith("HTTP/1.1 101 Switching Protocols\r\n") &&
            "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n" in ws)
        assertEquals(listOf("GET /peer/x", "open"), seen)
    }
}
