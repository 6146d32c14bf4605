package com.garnonia.android

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

// Photos and videos from MediaStore: paged listing (newest first, with a keyset
// cursor "date_added:_id" so rows can't shift between pages), albums,
// thumbnails, previews, saving to the computer and deletion.
class Media(
    private val hub: Hub,
    private val core: Core,
) {
    private val cr: ContentResolver = core.ctx.contentResolver

    // Pending thumbnail ids; each thumbs() call replaces the set rather than
    // appending to it.
    private val want = ArrayDeque<String>()
    private var pumping = false
    @Volatile private var stopped = false

    fun stop() {
        stopped = true
        synchronized(want) { want.clear() }
    }

    fun list(m: JSONObject): JSONObject {
        val kind = str(m, "kind", 20)
        // The page size is clamped to 1..500, so 0 becomes 1 and 9999 becomes 500.
        val n = m.optInt("n", 120).coerceIn(1, 500)
        val cur = str(m, "before", 40)
        val sel = StringBuilder(
            when (kind) {
                "photos" -> "media_type = 1"
                "videos" -> "media_type = 3"
                // Screenshots: matched by relative path or by bucket name.
                "screenshots" -> "media_type = 1 AND (relative_path LIKE '%Screenshots%' OR bucket_display_name = 'Screenshots')"
                else -> "media_type IN (1, 3)"
            }
        )
        val args = ArrayList<String>()
        // Only an optionally negative decimal of up to 20 digits is accepted as a bucket id.
        // Anything else lists all albums.
        val album = str(m, "album", 24).takeIf { it.matches(Regex("^-?\\d{1,20}$")) }
        if (album != null) {
            sel.append(" AND bucket_id = ?")
            args.add(album)
        }
        val parts = cur.split(':')
        // A missing or malformed cursor parses to 0, which drops the condition and returns the
        // first page.
        val cd = parts.getOrNull(0)?.toLongOrNull() ?: 0L
        val ci = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        if (cd > 0L) {
            // This condition mirrors the ORDER BY (date_added DESC, _id DESC). Rows added within
            // the same second are split by _id, so no row is skipped or repeated across pages.
            sel.append(" AND (date_added < ? OR (date_added = ? AND _id < ?))")
            args.addAll(listOf(cd.toString(), cd.toString(), ci.toString()))
        }
        val arr = JSONArray()
        var more = false
        var nextCur = ""
        cr.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.ORIENTATION,
            ),
            sel.toString(),
            args.toTypedArray(),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.Files.FileColumns._ID} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                // The loop reads one row past the page size only to learn that more rows exist.
                // That extra row is not emitted, so the cursor stays at the last row actually
                // sent.
                if (arr.length() >= n) {
                    more = true
                    break
                }
                val id = c.getLong(0)
                val tp = c.getInt(1)
                val added = c.getLong(2)
                val taken = c.getLong(3)
                // An orientation of 90 or 270 means the stored pixels are sideways, so width and
                // height are swapped to give the displayed shape.
                val rotated = c.getInt(10) % 180 != 0
                arr.put(
                    JSONObject()
                        .put("id", (if (tp == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) "v" else "i") + id)
                        .put("video", tp == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                        .put("at", if (taken > 0) taken else added * 1000L)
                        .put("w", if (rotated) c.getInt(5) else c.getInt(4))
                        .put("h", if (rotated) c.getInt(4) else c.getInt(5))
                        .put("size", c.getLong(6))
                        .put("name", c.getString(7) ?: "")
                        .put("dur", c.getLong(8))
                        .put("album", c.getString(9) ?: ""),
                )
                nextCur = "$added:$id"
            }
        }
        val out = msg("media.list", "kind" to kind, "before" to cur, "items" to arr, "more" to more, "next" to nextCur)
        album?.let { out.put("album", it) }
        return out
    }

    fun albums(): JSONObject {
        data class A(val id: String, var name: String, var n: Int, val cover: String)
        val agg = LinkedHashMap<String, A>()
        cr.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            ),
            "media_type IN (1, 3)",
            null,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.Files.FileColumns._ID} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows with no bucket id belong to no album and are left out.
                val key = c.getString(2) ?: continue
                val a = agg[key]
                if (a != null) a.n++
                else agg[key] = A(
                    key,
                    c.getString(3)?.ifEmpty { "Other" } ?: "Other",
                    1,
                    (if (c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) "v" else "i") + c.getLong(0),
                )
            }
        }
        val arr = JSONArray()
        // Counts are complete before sorting. The cover is the first row seen for a bucket, which
        // is its newest item because of the DESC order.
        for (a in agg.values.sortedByDescending { it.n }.take(200)) {
            arr.put(JSONObject().put("id", a.id).put("name", a.name.take(100)).put("n", a.n).put("cover", a.cover))
        }
        return msg("media.albums", "items" to arr)
    }

    private fun uri(id: String): Uri? {
        // Ids are a type letter, 'i' or 'v', followed by the MediaStore row id, for example "i42".
        // Any other shape yields null.
        val n = id.drop(1).toLongOrNull() ?: return null
        return when (id.firstOrNull()) {
            'i' -> ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, n)
            'v' -> ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, n)
            else -> null
        }
    }

    // Replaces the pending thumbnail set; the pump re-reads the queue after each
    // thumbnail, so a newer request takes over right away.
    fun thumbs(ids: JSONArray?) {
        // Blank entries are dropped, each id is cut to 40 characters, and at most 300 are kept.
        val list = (0 until (ids?.length() ?: 0)).map { ids!!.optString(it).take(40) }.filter { it.isNotEmpty() }.take(300)
        synchronized(want) {
            want.clear()
            want.addAll(list)
            // This return leaves thumbs() without starting a second pump when one is already
            // running. The running pump picks up the replaced set.
            if (pumping || list.isEmpty()) return
            pumping = true
        }
        hub.run { pump() }
    }

    /** Thumbnails are never sent over a BLE link, nor after stop(). */
    private fun canPump() = !stopped && (core.link.connected || core.peer.hosting) && !core.link.ble

    private fun pump() {
        try {
            // The pump ends as soon as the link drops or turns BLE, or stop() is called.
            while (canPump()) {
                val id = synchronized(want) { want.removeFirstOrNull() } ?: return
                // Wait while the link's send queue is backed up.
                while (core.link.queued() > 256 * 1024 && !stopped) Thread.sleep(5)
                // Any failure, including an unparseable id, yields null data. A reply is still
                // sent, so each requested id gets exactly one answer.
                val data = runCatching {
                    val u = uri(id)!!
                    cr.loadThumbnail(u, Size(256, 256), null).jpeg(72)
                }.getOrNull()
                core.send(msg("media.thumb", "id" to id, "data" to data))
            }
        } finally {
            // Ids may arrive after the pump saw an empty queue but before pumping was cleared.
            // Re-checking under the same lock restarts the pump so they are not stranded. On a link
            // that can't carry thumbnails they wait until the next request replaces them and starts it.
            synchronized(want) {
                pumping = false
                if (want.isNotEmpty() && canPump()) {
                    pumping = true
                    hub.run { pump() }
                }
            }
        }
    }

    // Large preview as a data URI: photos decoded at up to 1600 px on the longest
    // side, videos as a 1280 px thumbnail.
    fun view(id: String): String? = runCatching {
        val u = uri(id)!!
        if (id.startsWith("v")) {
            cr.loadThumbnail(u, Size(1280, 1280), null).jpeg(85)
        } else {
            val src = ImageDecoder.createSource(cr, u)
            val b = ImageDecoder.decodeBitmap(src) { dec, info, _ ->
                val longest = maxOf(info.size.width, info.size.height)
                if (longest > 1600) {
                    // For example, 4000x3000 gives s = 0.4 and a target of 1600x1200. Smaller
                    // images decode at full size.
                    val s = 1600.0 / longest
                    dec.setTargetSize(
                        (info.size.width * s).toInt().coerceAtLeast(1),
                        (info.size.height * s).toInt().coerceAtLeast(1),
                    )
                }
                // A software allocator keeps the pixels in ordinary memory so the bitmap can be
                // compressed to JPEG.
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            b.jpeg(85)
        }
    }.getOrNull()

    // Save to the computer: hands the items to the files sender.
    fun save(ids: JSONArray?) {
        // Ids that do not map to a URI are skipped before the cap of 500.
        val uris = (0 until (ids?.length() ?: 0)).mapNotNull { uri(ids!!.optString(it)) }.take(500)
        if (uris.isNotEmpty()) core.files.send(core.files.describe(uris), "send")
    }

    // Deletes what can be removed directly; the rest goes into one system
    // confirmation request shown on the phone, and the reply reports how many
    // items await that confirmation.
    fun delete(ids: JSONArray?): JSONObject {
        // Duplicates are removed so one item is not counted twice in done or pending.
        val list = (0 until (ids?.length() ?: 0))
            .map { ids!!.optString(it).take(40) }
            .filter { uri(it) != null }
            .distinct()
            .take(300)
        // Without all-files access on API 30+, skip direct deletion and go
        // straight to the confirmation request.
        val confirmOnly = Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()
        val done = JSONArray()
        val pending = ArrayList<Pair<String, Uri>>()
        for (id in list) {
            val u = uri(id)!!
            if (!confirmOnly) {
                // A thrown exception or zero rows deleted both count as not deleted, and the item
                // moves to the confirmation path.
                val deleted = runCatching { cr.delete(u, null, null) > 0 }.getOrDefault(false)
                if (deleted) {
                    done.put(id)
                    continue
                }
            }
            pending.add(id to u)
        }
        var queued = 0
        // Below API 30 there is no confirmation request, so every pending item is reported as
        // failed.
        if (pending.isNotEmpty() && Build.VERSION.SDK_INT >= 30) {
            runCatching {
                val intent = MediaStore.createDeleteRequest(cr, pending.map { it.second })
                // One confirmation covering every pending item.
                Notify.mediaDelete(core.ctx, core.host?.name ?: tr("Your computer"), pending.size, intent)
                // This runs only if the request and the notification both succeed. Otherwise
                // queued stays 0 and all pending items count as failed.
                queued = pending.size
            }
        }
        return msg(
            "media.delete",
            "ids" to done,
            "failed" to (pending.size - queued),
            "confirm" to queued,
        )
    }

    private fun Bitmap.jpeg(q: Int): String {
        val os = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG, q, os)
        return "data:image/jpeg;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }
}
