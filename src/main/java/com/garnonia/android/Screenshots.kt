package com.garnonia.android

import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import java.util.LinkedHashSet

/**
 * Sends new screenshots from the gallery as pictures to the connected desktop.
 *
 * A media-store observer, re-armed with a settle delay, waits until the file
 * is written; the query then takes only images added in the last seconds,
 * no longer pending, and inside a Screenshots folder (by relative path or
 * bucket name). Nothing is sent unless the user turned the feature on.
 */
class Screenshots(core: Core) : Feature(core) {

    private var observer: ContentObserver? = null
    private val main = Handler(Looper.getMainLooper())
    /** Ids already handled, capped at the 50 most recent. */
    private val seen = LinkedHashSet<Long>()

    /** Display name of the latest screenshot that was sent. */
    @Volatile
    var lastSent: String = ""
        private set

    /**
     * Runs on the background executor so the media-store query and PNG conversion stay off the
     * main thread; a failure is only logged, so one bad image never stops later events.
     */
    private val look = Runnable { core.bg.execute { runCatching { send() }.onFailure { Log.w("GarnoNia", "screenshot: ${it.message}") } } }

    /** Automatic screenshot sending — the feature's whole on/off switch. */
    var on: Boolean
        get() = core.store.flag("screenshots.out", false)
        set(value) {
            core.store.setFlag("screenshots.out", value)
            watch()
            core.changed()
        }

    /** The media read permission this OS wants (scoped images vs. legacy storage). */
    val permission: String
        get() = if (Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_IMAGES"
        else "android.permission.READ_EXTERNAL_STORAGE"

    val canRead: Boolean
        get() = (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) ||
            core.ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    override fun onWelcome(host: Host) = watch()
    override fun onClosed() = watch()

    /** Arms/disarms the observer by state: on + linked desktop (+ pictures mode). */
    fun watch() {
        // All three conditions must hold to arm; any one turning false unregisters, which is why
        // the toggle and both connection callbacks call this.
        val armed = on && core.clip.picturesOn && core.link.connected
        synchronized(this) {
            if (armed && observer == null) {
                // The observer is bound to the main handler, so onChange and the debounce below
                // both run on the main looper.
                object : ContentObserver(main) {
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        // The file may still be saving — settle, then decide.
                        main.removeCallbacks(look)
                        main.postDelayed(look, SETTLE_MS)
                    }
                }.also { obs ->
                    runCatching {
                        core.ctx.contentResolver.registerContentObserver(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, obs)
                        // Assigned only after registration succeeds, so a failed register leaves
                        // the observer null and the next watch() tries again.
                        observer = obs
                    }.onFailure { Log.w("GarnoNia", "screenshots: ${it.message}") }
                }
            } else if (!armed) {
                observer?.let {
                    runCatching { core.ctx.contentResolver.unregisterContentObserver(it) }
                    observer = null
                    // Drops a check still queued from before disarming, so nothing is sent after
                    // the link closes.
                    main.removeCallbacks(look)
                }
            }
        }
    }

    private fun send() {
        // Re-checked at run time because state may have changed during the settle delay.
        if (!on || !core.clip.canSendPictures || !canRead) return
        val resolver = core.ctx.contentResolver
        // DATE_ADDED is in seconds, so the cutoff is too: at 1,000,000 s now, only images added at
        // 999,980 or later match.
        val cutoff = System.currentTimeMillis() / 1000 - FRESH_S
        val cursor: Cursor = resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE),
            // Recent, fully written (is_pending = 0), and inside a Screenshots
            // folder: matched by `relative_path` or by the bucket name.
            "${MediaStore.Images.Media.DATE_ADDED} >= ? AND " +
                "is_pending = 0 AND (" +
                "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ? OR " +
                "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?)",
            arrayOf(cutoff.toString(), "%Screenshots%", "Screenshots"),
            "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC",
        ) ?: return
        val pic: Pic = cursor.use {
            // Only the newest match is taken; an empty result sends nothing.
            if (!it.moveToFirst()) return
            Pic(it.getLong(0), it.getString(1) ?: "Screenshot",
                it.getString(2) ?: "", it.getLong(3))
        }

        synchronized(seen) {
            // Repeated media-store events for the same image hit here, so each id is sent at most
            // once.
            if (!seen.add(pic.id)) return
            // Insertion order makes first() the oldest id; once a 51st id is added, the oldest is
            // dropped.
            while (seen.size > 50) seen.remove(seen.first())
        }

        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pic.id)
        val png = Clip.toPng(resolver, uri, pic.mime, pic.size) ?: return
        if (core.clip.sendPicture(png, true, uri)) {
            // Updated only when the desktop accepted the picture.
            lastSent = pic.name
            core.changed()
        }
    }

    private class Pic(val id: Long, val name: String, val mime: String, val size: Long)

    companion object {
        /** A screenshot older than this never gets sent. */
        private const val FRESH_S = 20L

        /** Settle time after the media-store event — the file is still being written. */
        private const val SETTLE_MS = 700L
    }
}
