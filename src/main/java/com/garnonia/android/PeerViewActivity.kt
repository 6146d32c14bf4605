/*
 * Shows a peer's live H.264 screen feed full-screen and asks the peer to start sending it, with a
 * size limit and optional audio UDP settings. fetch runs a background thread that streams the HTTP
 * body into feed, which parses 12-byte headers and payloads and drives a MediaCodec decoder that
 * renders onto the SurfaceView's surface. The reader thread, start and surfaceDestroyed share the
 * activity's lock. The decoder is released when the surface goes and rebuilt at the last announced
 * size once a surface exists again. onDestroy clears alive, cancels the HTTP call, sends
 * screen.stop and releases the decoder.
 */
package com.garnonia.android

import android.app.Activity
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import java.io.DataInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Call
import org.json.JSONObject

/**
 * Full-screen viewer for a peer's live screen feed. Keeps the screen on
 * while open.
 */
class PeerViewActivity : Activity(), SurfaceHolder.Callback {

    private lateinit var frame: FrameLayout
    private lateinit var view: SurfaceView
    private lateinit var label: TextView

    /**
     * Counted down on the first surfaceCreated only; feed waits on it once before reading.
     */
    private val ready = CountDownLatch(1)
    /**
     * Cleared in onDestroy; it stops the read loop and keeps teardown errors from being logged or
     * finishing the activity again.
     */
    @Volatile private var alive = true
    @Volatile private var surface: Surface? = null

    @Volatile private var codec: MediaCodec? = null
    /** The codec config (SPS/PPS) that came after the last size header, given again to a decoder
     *  made for a new surface. */
    private var config: ByteArray? = null

    /**
     * Kept so onDestroy can cancel the blocking execute, which ends the reader thread.
     */
    @Volatile private var call: Call? = null

    /**
     * Last announced video size; start records it even without a surface so feed can build a
     * decoder later.
     */
    private var size = 0 to 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        frame = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        view = SurfaceView(this)
        label = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
        }
        frame.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER,
        ))
        frame.addView(label, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
        ))
        setContentView(frame)
        view.holder.addCallback(this)

        val peer = Core.get(this).peer
        // Without a connection the activity closes before registering as viewer or sending any
        // request.
        if (!peer.connected) return finish()

        PeerScreen.viewer = this
        val audio = if (peer.screenSound && peer.can("sound"))
            PeerScreen.ensureAudioPlayer() else null
        say(tr("Waiting for {name}… Tap Start there.", "name" to peer.peerName))
        // The longer display side, clamped: 1080x2340 gives 2340, 3200 becomes 2400, 640 becomes
        // 720.
        val maxSize = maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            .coerceIn(720, 2400)
        peer.ask("screen.start", JSONObject()
            .put("maxSize", maxSize)
            .put("audio", audio != null)
            .put("udpPort", audio?.udpPort ?: 0)
            .put("udpToken", audio?.udpToken ?: 0L)
            .put("udpKey", audio?.udpKeyB64 ?: "")
        ) { if (it.has("error")) say(tr("Couldn’t ask: {error}", "error" to it.optString("error"))) }
        peer.core.changed()
    }

    override fun onDestroy() {
        alive = false
        if (PeerScreen.viewer === this) PeerScreen.viewer = null
        val peer = Core.get(this).peer
        // Audio keeps playing when standalone sound is active.
        if (!PeerScreen.standaloneSoundActive) PeerScreen.stopAudio()
        call?.cancel()
        runCatching { peer.send(msg("screen.stop")) }
        releaseCodec()
        peer.core.changed()
        super.onDestroy()
    }

    /**
     * An empty text hides the label entirely, which start uses once video begins.
     */
    fun say(text: String) = runOnUiThread {
        label.text = text
        label.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        ready.countDown()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The decoder lets go of the surface before it goes (the reader holds the same lock while
        // it uses the decoder); the next frame on a new surface starts another.
        synchronized(this) { surface = null; releaseCodec() }
    }

    fun fetch(peer: Peer) {
        val (client, req) = peer.guestRequest("/peer/screen") ?: return
        Thread({
            runCatching {
                val c = client.newCall(req.build())
                call = c
                c.execute().use { resp ->
                    if (resp.code == 200) feed(resp.body.byteStream())
                }
            }.onFailure { if (alive) Log.w("GarnoNia", "peer view: ${it.message}") }
            // Any end of the stream, whether normal, failed or cut off by a bad header, closes the
            // viewer unless it is already being destroyed.
            if (alive) runOnUiThread { finish() }
        }, "td-peer-view").start()
    }

    /**
     * Reads 12-byte frame headers: a set top bit announces a new video
     * size, otherwise the header carries the pts/flags and payload length.
     */
    fun feed(input: InputStream) {
        // The decoder needs the surface, so wait for surfaceCreated; after 5 seconds reading goes
        // on anyway and start() skips creating a codec while the surface is null (the first frame
        // once there is one creates it).
        ready.await(5, TimeUnit.SECONDS)
        val inp = DataInputStream(input)
        val head = ByteArray(12)
        val info = MediaCodec.BufferInfo()
        try {
            while (alive) {
                // At end of stream readFully throws EOFException, which the catch below turns into
                // a log line.
                inp.readFully(head)
                val bb = ByteBuffer.wrap(head)
                // A set top bit marks a size header, with width in bytes 4–7 and height in bytes
                // 8–11 (big-endian). Old config is dropped so the new decoder isn't primed with
                // stale SPS/PPS.
                if (head[0].toInt() and 0x80 != 0) {
                    config = null
                    start(bb.getInt(4), bb.getInt(8))
                    continue
                }
                val pts = bb.getLong(0)
                // Otherwise bytes 0–7 hold pts plus flag bits, bit 62 marks codec config, and
                // bytes 8–11 hold the payload length.
                val cfg = pts and (1L shl 62) != 0L
                val len = bb.getInt(8)
                // A length outside 1 byte to 8 MiB ends reading at once.
                if (len <= 0 || len > 8 * 1024 * 1024) return
                val data = ByteArray(len)
                inp.readFully(data)
                if (cfg) config = data

                synchronized(this) {
                    // A surface there without a decoder (it came late, or again after the last one
                    // was destroyed) gets one at the size last announced.
                    if (codec == null && surface != null) start(size.first, size.second)
                    // With no decoder the frame is read and dropped.
                    val c = codec ?: continue
                    // Waits up to 50 ms for an input buffer; if none frees up, this frame is
                    // skipped.
                    val inIdx = c.dequeueInputBuffer(50_000)
                    if (inIdx >= 0) {
                        c.getInputBuffer(inIdx)!!.apply {
                            clear(); put(data)
                        }
                        // The mask clears the top three bits, so flag bits never reach the decoder
                        // as part of the timestamp.
                        c.queueInputBuffer(inIdx, 0, len, pts and 0x1FFF_FFFF_FFFF_FFFFL,
                            if (cfg) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0)
                    }
                    // Drains every ready output buffer, rendering each to the surface; other
                    // negative codes such as a format change just loop again.
                    while (true) {
                        val out = c.dequeueOutputBuffer(info, 0)
                        if (out >= 0) c.releaseOutputBuffer(out, true)
                        else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    }
                }
            }
        } catch (e: Exception) {
            if (alive) Log.i("GarnoNia", "peer view ended: ${e.message}")
        }
    }

    /**
     * Locks the same monitor as the synchronized blocks in feed and surfaceDestroyed.
     */
    @Synchronized
    private fun start(w: Int, h: Int) {
        // A non-positive size is ignored and the current decoder is kept.
        if (w <= 0 || h <= 0) return
        releaseCodec()
        size = w to h
        // Without a surface only the size is stored; feed builds the decoder once one appears.
        val s = surface ?: return
        runOnUiThread { fit(w, h); say("") }
        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        val c = MediaCodec.createDecoderByType(mime)
        c.configure(MediaFormat.createVideoFormat(mime, w, h).apply {
            // config is null right after a size header, so csd-0 is set only when rebuilding for a
            // new surface after config data has arrived.
            config?.let { setByteBuffer("csd-0", ByteBuffer.wrap(it)) } }, s, null, 0)
        c.start()
        codec = c
    }

    /**
     * codec is cleared before stopping, and stop or release failures are ignored, so a second call
     * does nothing.
     */
    private fun releaseCodec() {
        val c = codec ?: return
        codec = null
        runCatching { c.stop() }
        runCatching { c.release() }
    }

    private fun fit(w: Int, h: Int) {
        size = w to h
        val fw = frame.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val fh = frame.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        // Letterboxes the video inside the frame: 1920x1080 in a 1080x2340 frame gives scale
        // 0.5625 and a 1080x607 view. Before layout, a zero frame size falls back to the display
        // size.
        val scale = minOf(fw.toDouble() / w, fh.toDouble() / h)
        view.layoutParams = FrameLayout.LayoutParams(
            (w * scale).toInt(), (h * scale).toInt(), Gravity.CENTER,
        )
    }
}
