/*
 * Mirrors what the computer is playing as a low-importance notification backed by a MediaSession,
 * and sends playback commands back over the link. want() decides whether the computer should
 * stream updates and remembers the last answer sent in asked. Message arrivals, setting changes,
 * page toggles, welcome and close all post to the main thread before touching now, asked or
 * session. Each of those then calls show() to rebuild or tear down the notification and
 * core.changed() to refresh listeners.
 */
package com.garnonia.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * What the computer is playing, as a notification — title, artist, album and
 * working prev/play/next. It runs only while the phone wants it (a setting or
 * the Media tab is open) and the link is up.
 */
class PcMedia(core: Core) : Feature(core) {

    class Now(val title: String, val artist: String, val album: String, val app: String, val playing: Boolean)

    val notifOn get() = core.store.flag("pcmedia.notif", true)
    @Volatile var now: Now? = null
        private set
    @Volatile var pageOpen = false
        private set
    /**
     * Last streaming request sent, read and written only on the main thread. Welcome and close
     * reset it to false so the next want() can send "on" again.
     */
    private var asked = false
    private var session: MediaSession? = null
    private val main = Handler(Looper.getMainLooper())

    fun setNotif(on: Boolean) { core.store.setFlag("pcmedia.notif", on); main.post { want(); show() }; core.changed() }
    fun page(open: Boolean) { pageOpen = open; main.post { want() } }

    /** Ask the computer to stream media info only while we're actually showing it. */
    private fun want() {
        // For example, connected with the setting off and the Media tab open gives true; if asked
        // is already true, nothing is sent.
        val w = core.link.connected && (notifOn || pageOpen)
        if (w == asked) return
        asked = w
        // While disconnected only asked changes, so the message is skipped.
        if (core.link.connected) core.send(msg("pc.media.want", "on" to w))
        // Dropping now here keeps a stale track from lingering once streaming stops.
        if (!w) { now = null; show(); core.changed() }
    }

    override fun onWelcome(host: Host) { main.post { asked = false; want() } }   // re-announce after a reconnect
    override fun onClosed() { main.post { asked = false; now = null; show(); core.changed() } }

    override fun onMessage(t: String, m: JSONObject): Boolean {
        if (t != "pc.media") return false
        // A "none" flag or an empty title yields null, which show() treats as clearing the
        // notification.
        val n = if (m.optBoolean("none") || m.optString("title").isEmpty()) null else
            Now(str(m, "title", 200), str(m, "artist", 200), str(m, "album", 200), str(m, "app", 100),
                m.optBoolean("playing", true))
        // Parsing runs on the caller's thread; only the state change and UI work are posted.
        main.post { now = n; show(); core.changed() }
        return true
    }

    /** Drive the computer's player. Optimistically flip the play icon at once. */
    fun control(a: String) {
        core.send(msg("pc.media.ctl", "a" to a))
        // The command is sent even with no current track; only the local icon flip needs one.
        val cur = now ?: return
        // Next and previous leave the state alone until the computer reports the new track.
        if (a == "play" || a == "pause" || a == "toggle") main.post {
            now = Now(cur.title, cur.artist, cur.album, cur.app,
                when (a) { "play" -> true; "pause" -> false; else -> !cur.playing })
            show(); core.changed()
        }
    }

    /** Update the single notification from [now] — or clear it. */
    private fun show() {
        val n = now
        val mgr = Notify.nm(core.ctx)
        // Any one of these three conditions cancels the notification and releases the session, so
        // the next show() builds a fresh session.
        if (n == null || !notifOn || !core.link.connected) {
            runCatching { mgr.cancel(ID) }
            session?.apply { isActive = false; release() }; session = null
            return
        }
        // The session is created once and reused; its callbacks run on the main handler, matching
        // the thread that show() runs on.
        val s = session ?: MediaSession(core.ctx, "GarnoNia computer").also { ms ->
            ms.setCallback(object : MediaSession.Callback() {
                override fun onPlay() = control("play"); override fun onPause() = control("pause")
                override fun onSkipToNext() = control("next"); override fun onSkipToPrevious() = control("previous")
                // Stop is treated as pause, so the computer's player is never told to stop.
                override fun onStop() = control("pause")
            }, main); session = ms
        }
        val computer = core.host?.name ?: "Computer"
        // When artist is empty, the app name fills both the artist and the subtitle.
        s.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, n.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, n.artist.ifEmpty { n.app })
            .putString(MediaMetadata.METADATA_KEY_ALBUM, n.album)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, n.artist.ifEmpty { n.app }).build())
        s.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                    PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(if (n.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, if (n.playing) 1f else 0f).build())
        s.isActive = true

        mgr.createNotificationChannel(NotificationChannel(
            CH, tr("Computer’s media"), NotificationManager.IMPORTANCE_LOW)
            .apply { description = tr("What plays on your computer, with its controls"); setShowBadge(false) })
        fun act(icon: Int, label: String, what: String, to: Int) =
            Notification.Action.Builder(Icon.createWithResource(core.ctx, icon), label,
                Notify.action(core.ctx, "com.garnonia.android.PC_MEDIA", to, what)).build()
        // The request code reuses ID, and FLAG_UPDATE_CURRENT keeps one PendingIntent holding the
        // latest extras.
        val open = PendingIntent.getActivity(core.ctx, ID,
            Intent(core.ctx, MainActivity::class.java).putExtra("tab", "Media").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The notification is ongoing only while playing, so a paused one can be swiped away; the
        // compact view shows all three actions.
        val notif = Notification.Builder(core.ctx, CH).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(n.title).setContentText(n.artist.ifEmpty { n.app }).setSubText(computer)
            .setContentIntent(open).setOnlyAlertOnce(true).setShowWhen(false).setOngoing(n.playing)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(act(android.R.drawable.ic_media_previous, tr("Previous"), "previous", 21))
            .addAction(if (n.playing) act(android.R.drawable.ic_media_pause, tr("Pause"), "pause", 22)
                       else act(android.R.drawable.ic_media_play, tr("Play"), "play", 22))
            .addAction(act(android.R.drawable.ic_media_next, tr("Next"), "next", 23))
            .setStyle(Notification.MediaStyle().setMediaSession(s.sessionToken).setShowActionsInCompactView(0, 1, 2))
        // Any exception from notify is caught and dropped, so a failed post leaves no notification
        // and throws nothing.
        runCatching { mgr.notify(ID, notif.build()) }
    }

    companion object { private const val CH = "pcmedia"; private const val ID = 20 }
}
