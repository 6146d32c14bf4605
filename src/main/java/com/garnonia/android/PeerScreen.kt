package com.garnonia.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The screen between two phones. Viewing: the open PeerViewActivity and the other phone's sound,
 * PCM over UDP sealed with AES-GCM, played on an AudioTrack. Shown: what the other phone asked
 * for, started once the user here allows it (MediaProjection); the screen is H.264 streamed on
 * GET /peer/screen in the 12-byte-headed frames PeerViewActivity reads, the sound goes by UDP.
 */
object PeerScreen {
    @Volatile var viewer: PeerViewActivity? = null
    /** This phone's screen is being streamed to the other phone. */
    @Volatile var screenActive = false
    /** The other phone's sound plays here without its screen. */
    @Volatile var standaloneSoundActive = false

    // ---- viewing: the sound ------------------------------------------------

    class Audio(val udpPort: Int, val udpToken: Long, val udpKeyB64: String)
    private var audio: Audio? = null
    private var udp: DatagramSocket? = null
    val playing get() = audio != null
    private val random = SecureRandom()
    private const val RATE = 48_000
    /** PCM bytes per packet: about 7 ms of 16-bit stereo, so a sealed packet fits one Ethernet frame. */
    private const val CHUNK = 1280

    /** A UDP socket and a player for the other phone's sound, with the token and key it must use. */
    @Synchronized
    fun ensureAudioPlayer(): Audio = audio ?: run {
        val s = DatagramSocket(0)
        val key = ByteArray(16).also(random::nextBytes)
        val a = Audio(s.localPort, random.nextLong(), Base64.encodeToString(key, Base64.NO_WRAP))
        udp = s; audio = a
        thread(isDaemon = true, name = "td-peer-sound") { play(s, a.udpToken, SecretKeySpec(key, "AES")) }
        a
    }

    @Synchronized
    fun stopAudio() {
        udp?.close(); udp = null; audio = null
        standaloneSoundActive = false
    }

    private fun play(s: DatagramSocket, tok: Long, key: SecretKeySpec) {
        val track = AudioTrack.Builder().setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(RATE * 4 / 5).build()
        track.play()
        val buf = ByteArray(2048)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                s.receive(p)
                // token (8), nonce (12), sealed PCM
                if (p.length < 36 || ByteBuffer.wrap(buf).long != tok) continue
                c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, buf, 8, 12))
                val pcm = runCatching { c.doFinal(buf, 20, p.length - 20) }.getOrNull() ?: continue
                track.write(pcm, 0, pcm.size)
            }
        } catch (_: Exception) {
        } finally { track.release() }
    }

    /** The other phone's sound on its own, started or stopped from the browser here. */
    fun hear(peer: Peer, on: Boolean, failed: (String) -> Unit) {
        if (!on) { peer.send(msg("sound.stop")); stopAudio(); peer.core.changed(); return }
        val a = ensureAudioPlayer()
        standaloneSoundActive = true
        peer.ask("sound.start", JSONObject().put("udpPort", a.udpPort).put("udpToken", a.udpToken).put("udpKey", a.udpKeyB64)) {
            if (it.has("error")) { stopAudio(); failed(it.optString("error")) }
            peer.core.changed()
        }
        peer.core.changed()
    }

    // ---- shown: capture for the other phone ---------------------------------

    /** A screen.start or sound.start waiting for the user here. */
    @Volatile var asking: JSONObject? = null; private set
    private var askingPeer: Peer? = null
    private var from = ""
    @Volatile private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    @Volatile private var maxSize = 1280
    @Volatile var capturing = false; private set
    /** The sound came with the screen, so it stops with it. */
    private var soundWithScreen = false
    private val main = Handler(Looper.getMainLooper())

    /** screen.* and sound.* from the guest, on the main thread. */
    fun onMessage(peer: Peer, m: JSONObject, address: String) {
        when (m.optString("t")) {
            "screen.start", "sound.start" -> {
                askingPeer = peer; from = address
                asking = m
                projection?.let { return begin(peer, it) }
                peer.core.changed()
                runCatching { PeerActivity.open(peer.core.ctx, "screen") }
            }
            "screen.stop" -> { screenActive = false; if (soundWithScreen) capturing = false; idle(peer.core.ctx) }
            "sound.stop" -> { capturing = false; idle(peer.core.ctx) }
        }
    }

    /** The user here allowed the capture: the foreground service takes the consent. */
    fun allowed(ctx: Context, code: Int, data: Intent) {
        ctx.startForegroundService(Intent(ctx, PeerScreenService::class.java).putExtra("code", code).putExtra("data", data))
    }

    fun refuse(peer: Peer) {
        val m = asking ?: return
        asking = null
        peer.reply(msg(m.optString("t"), "error" to tr("{name} didn’t allow it", "name" to peer.core.store.deviceName)))
        peer.core.changed()
    }

    /** The capture is there: answer what was asked. */
    fun begin(peer: Peer, p: MediaProjection) {
        val m = asking ?: return
        asking = null; projection = p
        val t = m.optString("t")
        if (t == "screen.start") { maxSize = m.optInt("maxSize", 1280).coerceIn(320, 4096); screenActive = true }
        if ((t == "sound.start" || m.optBoolean("audio")) && !capturing) {
            soundWithScreen = t == "screen.start"
            runCatching { sound(p, m) }.onFailure { capturing = false }
        }
        peer.reply(msg(t, "ok" to true))
        if (screenActive) peer.reply(msg("screen.ready"))
        peer.core.changed()
    }

    private fun sound(p: MediaProjection, m: JSONObject) {
        val rec = playbackRecorder(p)
        val key = SecretKeySpec(Base64.decode(m.optString("udpKey"), Base64.NO_WRAP), "AES")
        val tok = m.optLong("udpToken")
        val to = InetSocketAddress(from, m.optInt("udpPort"))
        capturing = true
        thread(isDaemon = true, name = "td-peer-capture") {
            val s = DatagramSocket()
            val pcm = ByteArray(CHUNK)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            try {
                rec.startRecording()
                while (capturing) {
                    val n = rec.read(pcm, 0, pcm.size)
                    if (n <= 0) continue
                    val iv = ByteArray(12).also(random::nextBytes)
                    c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
                    val out = ByteBuffer.allocate(20 + n + 16).putLong(tok).put(iv).put(c.doFinal(pcm, 0, n)).array()
                    s.send(DatagramPacket(out, out.size, to))
                }
            } catch (_: Exception) {
            } finally { runCatching { rec.stop() }; rec.release(); s.close(); capturing = false }
        }
    }

    /** GET /peer/screen: encodes the capture into the response until the viewer stops it. */
    fun serve(out: OutputStream) {
        val p = projection
        if (p == null || !screenActive) return PeerServer.respond(out, 404)
        val ctx = askingPeer?.core?.ctx ?: return PeerServer.respond(out, 404)
        val s = ScreenCodec(ctx, maxSize, 6_000_000, 30)
        synchronized(this) { display = s.display(p, display, "GarnoNia peer") }
        try {
            PeerServer.streamHead(out)
            writeFrames(s.codec, out, intArrayOf(s.w, s.h), 100_000, { screenActive })
        } finally {
            display?.surface = null
            runCatching { s.codec.stop() }; s.codec.release()
        }
    }

    /** Nothing is streamed any more: the capture ends. */
    private fun idle(ctx: Context) { if (!screenActive && !capturing) end(ctx) }

    /** The capture ends (also when stopped from the system). */
    fun end(ctx: Context) {
        screenActive = false; capturing = false
        asking = null
        synchronized(this) { display?.release(); display = null }
        projection?.let { projection = null; runCatching { it.stop() } }
        runCatching { ctx.stopService(Intent(ctx, PeerScreenService::class.java)) }
    }

    /** The phone session ended: capture, sound and viewer go. */
    fun ended(ctx: Context) {
        end(ctx)
        stopAudio()
        viewer?.let { v -> main.post { v.finish() } }
    }
}

/** Holds this phone's capture for the other phone in the foreground, as Android requires. */
class PeerScreenService : Service() {
    override fun onBind(i: Intent?) = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        val core = Core.get(this)
        startForeground(3, Notify.link(this, core), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        @Suppress("DEPRECATION") val data = i?.getParcelableExtra<Intent>("data")
        val p = data?.let { getSystemService(MediaProjectionManager::class.java).getMediaProjection(i.getIntExtra("code", 0), it) }
        if (p == null) { PeerScreen.refuse(core.peer); stopSelf(); return START_NOT_STICKY }
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { PeerScreen.end(this@PeerScreenService) }
        }, Handler(Looper.getMainLooper()))
        PeerScreen.begin(core.peer, p)
        return START_NOT_STICKY
    }
}
