package com.garnonia.android

import android.os.Looper
import androidx.core.content.FileProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** [core]'s link (a Bluetooth one with ble) on a socket dialed at [host] that records each frame the app sends; the computer's frames go in
 *  through Link's own listener, as OkHttp delivers them, starting with the welcome. */
class TestLink(val core: Core, val host: Host = Host("mac-1", "Studio", "mac", "10.0.0.2", 47800, "ab:cd", "tok", 5L),
               ble: Boolean = false) {
    val wire = CopyOnWriteArrayList<JSONObject>()
    private val ws = object : WebSocket {
        override fun request() = Request.Builder().url("https://${host.address}/").build()
        override fun queueSize() = 0L
        override fun send(text: String): Boolean { wire += JSONObject(text); return true }
        override fun send(bytes: ByteString) = true
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }
    private fun field(f: String) = Link::class.java.getDeclaredField(f).apply { isAccessible = true }
    private val listener = Class.forName(Link::class.java.name + "\$Listener").declaredConstructors[0]
        .apply { isAccessible = true }.newInstance(core.link) as WebSocketListener

    init {
        for ((f, v) in listOf("ws" to ws, "host" to host, "mode" to "session", "ble" to ble)) field(f).set(core.link, v)
        @Suppress("UNCHECKED_CAST") (field("endOf").get(core.link) as MutableMap<WebSocket, Pair<String, Int>>)[ws] = host.address to host.port
        hear("welcome", "macId" to host.id, "macName" to host.name)
    }

    /** A frame from the computer. */
    fun hear(t: String, vararg p: Pair<String, Any?>) { listener.onMessage(ws, msg(t, *p).toString()); idleMain() }

    fun sent(t: String) = wire.filter { it.optString("t") == t }

    /** Stops this Core's threads and forgets it, so the next test gets its own. */
    fun close() = endCore(core)
}

fun endCore(core: Core) {
    core.bg.shutdownNow()
    (Link::class.java.getDeclaredField("exec").apply { isAccessible = true }.get(core.link) as ExecutorService).shutdownNow()
    Core::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** This test's own Core; one an earlier test left (whose threads may still call Core.get) is ended first. */
fun freshCore(ctx: android.content.Context): Core {
    (Core::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as Core?)?.let(::endCore)
    forgetFileProviderRoots()
    return Core.get(ctx)
}

/** FileProvider keeps each authority's roots from the first app that asked; each test has its own. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(c: () -> Boolean) { repeat(1500) { idleMain(); if (c()) return; Thread.sleep(10) }; assertTrue(c()) }
