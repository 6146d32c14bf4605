/*
 * Mirrors one active media session to a desktop and relays the desktop's transport commands back
 * to it. A "phone.media.want" message starts or stops tracking. start() registers for
 * active-session changes, and pick() chooses one controller and subscribes to it. Every session,
 * metadata or state callback funnels through later() into one debounced send(). That send builds a
 * "phone.media" event, or a "none" event when there is nothing to show, and adds album art only
 * when its key changes. The want flag gates all outgoing events.
 */
package com.garnonia.android

import android.content.ComponentName
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/** Forwards the active media session's now-playing state and applies remote transport control. */
class NowPlaying(core: Core) : Feature(core) {
  /**
   * Non-null only while the session-change listener is registered; start() and retry() treat it as
   * the "already attached" marker.
   */
  private var msm: MediaSessionManager? = null
  /**
   * The mirrored session; callback stays registered on it until pick() swaps it or stop() clears
   * it.
   */
  private var controller: MediaController? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * Key of the last art sent; clearing it forces the next send() to include art again.
   */
  private var lastArt = ""
  private var want = false // a desktop asked for now-playing

  override fun onMessage(t: String, m: JSONObject): Boolean {
    // Returns true for the two media types handled here and false otherwise, so other handlers can
    // take the message.
    when (t) {
      // The desktop declares whether it wants now-playing.
      "phone.media.want" -> if (m.optBoolean("on")) start() else stop()
      "phone.media.ctl" -> control(m.optString("a"), m.optLong("pos", -1))
      else -> return false
    }
    return true
  }

  override fun onClosed() = stop()

  private val component get() = ComponentName(core.ctx, NotifListener::class.java)

  private fun start() {
    want = true
    // Reset so the first event after starting carries art even if the track has not changed.
    lastArt = ""
    val mgr = core.ctx.getSystemService(MediaSessionManager::class.java)
    if (mgr == null) { none("listener"); return }
    try {
      // Registering only while msm is null avoids adding the listener twice when start() runs
      // again while attached.
      if (msm == null) mgr.addOnActiveSessionsChangedListener(sessions, component, main)
      msm = mgr
      // Picks at once rather than waiting for the first session-change callback.
      pick(mgr.getActiveSessions(component))
    } catch (e: SecurityException) {
      // The notification listener isn't bound yet. Leave msm null so retry() can
      // attach once it binds.
      msm = null
      none("listener")
    }
  }

  /** Re-attempts start() if now-playing is wanted but the session listener isn't
   *  attached yet. Called from NotifListener.onListenerConnected; posted to main
   *  where start()/stop() run. */
  fun retry(): Boolean {
    // Returns whether the runnable was queued, not whether start() succeeded.
    return main.post {
      if (!want || msm != null) return@post
      start()
    }
  }

  private fun stop() {
    want = false
    // Drops a pending debounced send so nothing goes out after stopping.
    main.removeCallbacks(sendNow)
    // Guarded so a failure here still lets msm and the controller be cleared.
    runCatching { msm?.removeOnActiveSessionsChangedListener(sessions) }
    msm = null
    controller?.unregisterCallback(callback)
    controller = null
  }

  private val sessions = MediaSessionManager.OnActiveSessionsChangedListener { pick(it) }

  /** Prefer a playing session; otherwise the first one. */
  private fun pick(list: MutableList<MediaController>?) {
    // Excludes this app's own sessions; a null list acts as empty, leaving controller null so
    // send() reports none.
    val all = (list ?: emptyList()).filter { it.packageName != core.ctx.packageName }
    val best = all.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
      ?: all.firstOrNull()
    // Comparing session tokens keeps the existing callback when the same session is picked again;
    // only a real switch re-registers and resets the art key.
    if (best?.sessionToken != controller?.sessionToken) {
      controller?.unregisterCallback(callback)
      controller = best
      best?.registerCallback(callback, main)
      lastArt = ""
    }
    later()
  }

  private val callback = object : MediaController.Callback() {
    override fun onMetadataChanged(metadata: MediaMetadata?) = later()
    override fun onPlaybackStateChanged(state: PlaybackState?) = later()
    // When the mirrored session ends, re-query the active sessions; a failed query passes null,
    // which clears the controller.
    override fun onSessionDestroyed() = pick(runCatching { msm?.getActiveSessions(component) }.getOrNull())
  }

  // Coalesce bursts of callbacks into a single send.
  private val sendNow = Runnable { send() }
  /**
   * Each call restarts a 150 ms timer: a metadata change and a state change 50 ms apart yield one
   * send() 150 ms after the second.
   */
  private fun later() { main.removeCallbacks(sendNow); main.postDelayed(sendNow, 150) }

  /**
   * Silent when not wanted, so stray callbacks after stop() send nothing.
   */
  private fun none(why: String = "") { if (want) core.send(msg("phone.media", "none" to true, "why" to why)) }

  private fun send() {
    if (!want) return
    val c = controller ?: return none()
    val md = c.metadata
    val ps = c.playbackState
    val title = (md?.getText(MediaMetadata.METADATA_KEY_TITLE)
      ?: md?.getText(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))?.toString().orEmpty()
    // Missing metadata or an empty title reports none instead of an empty card.
    if (md == null || title.isEmpty()) return none()

    val artist = (md.getText(MediaMetadata.METADATA_KEY_ARTIST)
      ?: md.getText(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
      ?: md.getText(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE))?.toString().orEmpty()
    val album = md.getText(MediaMetadata.METADATA_KEY_ALBUM)?.toString().orEmpty()
    val pm = core.ctx.packageManager
    val appName = runCatching {
      pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString()
    }.getOrDefault(c.packageName)
    val stateInt = ps?.state ?: PlaybackState.STATE_NONE
    // Buffering counts as playing.
    val playing = stateInt == PlaybackState.STATE_PLAYING || stateInt == PlaybackState.STATE_BUFFERING
    val actions = ps?.actions ?: 0L

    // Position in ms, sampled at wall-clock time "at".
    val position = ps?.position ?: -1L
    // A missing duration reads as 0, and negative values clamp to 0.
    val durationMs = md.getLong(MediaMetadata.METADATA_KEY_DURATION).coerceAtLeast(0)
    val now = System.currentTimeMillis()
    // Converts the elapsedRealtime-based update time to wall-clock ms: now 1,000,000,
    // elapsedRealtime 50,000 and lastPositionUpdateTime 48,000 give at 998,000.
    val at = ps?.let { now - (SystemClock.elapsedRealtime() - it.lastPositionUpdateTime) } ?: now
    val speed = (ps?.playbackSpeed ?: 1f).toDouble()

    val m = msg("phone.media", "app" to c.packageName, "appName" to appName,
      "title" to title.take(200), "artist" to artist.take(200), "album" to album.take(200),
      "playing" to playing, "duration" to durationMs,
      "position" to position, "at" to at, "speed" to speed,
      "next" to (actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L),
      "prev" to (actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS != 0L),
      "seek" to (actions and PlaybackState.ACTION_SEEK_TO != 0L))

    // Album art — re-encode and send only when it actually changes.
    val art: Bitmap? = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
      ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)
      ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
    val key = "${c.packageName}|$title|$album|${art?.generationId}"
    // An unchanged key omits the "art" field entirely; a missing bitmap or failed encode sends an
    // empty string.
    if (key != lastArt) {
      lastArt = key
      m.put("art", art?.let { jpeg(it) } ?: "")
    }
    core.send(m)
  }

  private fun jpeg(b: Bitmap): String? = runCatching {
    val maxDim = 160 // media-card art; keeps the event small
    // Fits the longer side into 160: 640x480 gets scale 0.25 and becomes 160x120, while smaller
    // images keep their size; coerceAtLeast(1) avoids division by zero.
    val scale = maxDim.toFloat() / maxOf(b.width, b.height).coerceAtLeast(1)
    val scaled = if (scale < 1f)
      Bitmap.createScaledBitmap(b, (b.width * scale).toInt().coerceAtLeast(1), (b.height * scale).toInt().coerceAtLeast(1), true)
    else b
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
  }.getOrNull()

  private fun control(a: String, pos: Long) {
    // Commands arriving with no mirrored session are dropped; "seek" also needs a non-negative
    // position, and a missing "pos" is -1.
    val c = controller ?: return
    val tc = c.transportControls
    when (a) {
      "play" -> tc.play()
      "pause" -> tc.pause()
      "toggle" -> if (c.playbackState?.state == PlaybackState.STATE_PLAYING) tc.pause() else tc.play()
      "next" -> tc.skipToNext()
      "prev" -> tc.skipToPrevious()
      "seek" -> if (pos >= 0) tc.seekTo(pos)
    }
  }
}
