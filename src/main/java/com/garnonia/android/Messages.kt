package com.garnonia.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject

/** SMS/MMS over the provider: new messages are pushed live, conversations and
 *  threads are fetched on demand, and sending goes through the telephony APIs. */
class Messages(private val hub: Hub, private val core: Core) {

    private val ctx = core.ctx
    private val cr = ctx.contentResolver
    private val main = Handler(Looper.getMainLooper())

    private var observer: ContentObserver? = null
    @Volatile private var newest = 0L
    private var checking = false   // only ever touched on the main thread

    private var receiver: BroadcastReceiver? = null
    private var req = 0

    private val names = HashMap<String, String>()   // address → contact name (cache)
    private val photos = HashMap<String, String>()  // address → photo data URL (cache)

    companion object {
        private const val SENT = "com.garnonia.android.SMS_SENT"
        private const val MMS_SENT = "com.garnonia.android.MMS_SENT"
        private val SMS_COLS = arrayOf("_id", "address", "body", "date", "type", "thread_id")
        private val MMS_COLS = arrayOf("_id", "date", "msg_box", "thread_id")
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Calling start again while it is already running does nothing. Without READ_SMS, nothing
        // is registered at all.
        if (observer != null || !hub.granted(android.Manifest.permission.READ_SMS)) return
        observer = object : ContentObserver(main) {
            // Coalesce a burst of notifications into a single check.
            override fun onChange(selfChange: Boolean) {
                // Further notifications inside the 600 ms window are dropped, and the single
                // delayed check picks up everything that arrived meanwhile.
                if (checking) return
                checking = true
                main.postDelayed({ checking = false; hub.run { check() } }, 600)
            }
        }
        // Messages already stored are the baseline; only later ones are pushed.
        hub.run { newest = maxOf(latest("content://sms", 1), latest("content://mms", 1000))
            .takeIf { it > 0 } ?: System.currentTimeMillis() }
        // The observer is registered on the whole mms-sms tree, with descendants included, so
        // changes to either table trigger a check.
        cr.registerContentObserver(Uri.parse("content://mms-sms/"), true, observer!!)

        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.action == MMS_SENT) {
                    // A picture send reports once, for the whole message.
                    i.getStringExtra("file")?.let { runCatching { java.io.File(mmsDir(), it).delete() } }
                    val error = when (resultCode) {
                        Activity.RESULT_OK -> null
                        SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS -> "Couldn't reach the carrier"
                        SmsManager.MMS_ERROR_NO_DATA_NETWORK -> "Mobile data is off"
                        SmsManager.MMS_ERROR_HTTP_FAILURE -> "Rejected by the carrier"
                        SmsManager.MMS_ERROR_IO_ERROR -> "Couldn't reach the carrier"
                        SmsManager.MMS_ERROR_CONFIGURATION_ERROR -> "The phone isn't set up for MMS"
                        SmsManager.MMS_ERROR_INVALID_APN -> "The phone isn't set up for MMS"
                        SmsManager.MMS_ERROR_RETRY -> "Couldn't reach the carrier"
                        else -> "Not sent"
                    }
                    core.send(msg("sms.sent", "ref" to i.getStringExtra("ref"), "ok" to (error == null), "error" to error))
                    return
                }
                // A multipart SMS fires one intent per part. Only the last part's success is
                // reported, but every failed part reports, so one send can produce more than one
                // failed sms.sent for the same ref.
                if (!i.getBooleanExtra("last", false) && resultCode == Activity.RESULT_OK) return
                val error = when (resultCode) {
                    Activity.RESULT_OK -> null
                    SmsManager.RESULT_ERROR_RADIO_OFF -> "Airplane mode is on"
                    SmsManager.RESULT_ERROR_NO_SERVICE -> "No service"
                    else -> "Not sent"
                }
                core.send(msg("sms.sent", "ref" to i.getStringExtra("ref"), "ok" to (error == null), "error" to error))
            }
        }
        ContextCompat.registerReceiver(ctx, receiver, IntentFilter(SENT).apply { addAction(MMS_SENT) }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun stop() {
        observer?.let { runCatching { cr.unregisterContentObserver(it) } }
        receiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        observer = null; receiver = null
        // This cancels any check still pending from the observer's delay, and its window with it.
        main.removeCallbacksAndMessages(null); checking = false
        synchronized(names) { names.clear() }
    }

    private fun latest(uri: String, mul: Long): Long = runCatching {
        cr.query(Uri.parse(uri), arrayOf("date"), null, null, "date DESC")
            ?.use { if (it.moveToFirst()) it.getLong(0) * mul else 0L } ?: 0L
    }.getOrDefault(0L)

    @SuppressLint("MissingPermission")
    private fun check() {
        // A delayed check that lands after stop is ignored.
        if (observer == null) return
        val fresh = ArrayList<JSONObject>()
        // Drafts (type 3 / msg_box 3) are left out.
        cr.query(Uri.parse("content://sms"), SMS_COLS, "date > ? AND type != 3", arrayOf(newest.toString()), "date ASC")?.use { c ->
            while (c.moveToNext() && fresh.size < 20) fresh += sms(c)
        }
        // MMS dates are stored in seconds and SMS dates in milliseconds, so the millisecond
        // baseline is divided by 1000 here. Messages later in that same second pass this filter,
        // and the "at" check below drops any that are not actually newer.
        cr.query(Uri.parse("content://mms"), MMS_COLS, "date > ? AND msg_box != 3", arrayOf((newest / 1000).toString()), "date ASC")?.use { c ->
            while (c.moveToNext() && fresh.size < 40) mms(c)?.let(fresh::add)
        }
        // Both kinds are merged by time before sending so that newest only ever moves forward. A
        // message at or before the last one pushed is skipped, which keeps the overlapping MMS
        // rows from being announced twice.
        for (m in fresh.sortedBy { it.optLong("at") }) {
            if (m.optLong("at") > newest) {
                newest = m.optLong("at")
                core.send(msg("sms.new", "thread" to m.remove("thread"), "msg" to m))
            }
        }
    }

    /** Conversations for the list — one row per thread, newest-first, with its
     *  participants, contact names and read state. */
    fun threads(n: Int): JSONArray {
        // The count is limited to 1–300 whatever the caller asks for.
        val count = n.coerceIn(1, 300)
        // content://mms-sms/conversations is one cheap query; if it errors this falls
        // back to scanning the two cursors and grouping by thread_id.
        return jsonArray(runCatching { conversations(count) }.getOrNull() ?: scan(count))
    }

    private fun conversations(max: Int): List<JSONObject>? {
        // recipient_ids are space-separated ids into canonical-addresses.
        val canon = HashMap<String, String>()
        cr.query(Uri.parse("content://mms-sms/canonical-addresses"), arrayOf("_id", "address"), null, null, null)?.use { c ->
            while (c.moveToNext()) canon[c.getString(0)] = c.getString(1) ?: ""
        }
        val out = ArrayList<JSONObject>()
        cr.query(Uri.parse("content://mms-sms/conversations?simple=true"),
            arrayOf("_id", "date", "recipient_ids", "snippet", "read"), null, null, "date DESC")?.use { c ->
            while (c.moveToNext() && out.size < max) {
                // Ids with no canonical address, or only a blank one, are dropped. A thread left
                // with no participants is skipped below.
                val addrs = c.getString(2).orEmpty().split(' ').mapNotNull { canon[it]?.takeIf(String::isNotBlank) }
                if (addrs.isEmpty()) continue   // no known participants
                // An unread flag here means read == 0 on the conversation row.
                out += thread(c.getLong(0), addrs, c.getString(3).orEmpty(), c.getLong(1), c.getInt(4) == 0)
            }
        } ?: return null
        return out
    }

    private fun scan(max: Int): List<JSONObject> {
        val groups = LinkedHashMap<Long, JSONObject>()
        var rows = 0
        cr.query(Uri.parse("content://sms"), arrayOf("thread_id", "address", "body", "date", "read"),
            "type != 3", null, "date DESC")?.use { c ->
            while (c.moveToNext() && groups.size < max && rows++ < 5000) {
                val id = c.getLong(0)
                if (groups.containsKey(id)) {
                    // Any unread SMS in the thread marks the whole thread unread, even when the
                    // newest one is read.
                    if (c.getInt(4) == 0) groups[id]!!.put("unread", true)
                } else
                    groups[id] = thread(id, listOf(c.getString(1).orEmpty()), c.getString(2).orEmpty(), c.getLong(3), c.getInt(4) == 0)
            }
        }
        var mrows = 0
        cr.query(Uri.parse("content://mms"), arrayOf("thread_id", "_id", "date", "read"),
            "msg_box != 3", null, "date DESC")?.use { c ->
            while (c.moveToNext() && mrows++ < 500) {
                val id = c.getLong(0)
                val date = c.getLong(2) * 1000
                // The thread already has a newer row, or one from the same time, so the costly
                // part and address lookups for this MMS are skipped.
                if (groups[id]?.let { it.optLong("at") >= date } == true) continue
                val d = mmsDetail(c.getLong(1), false)
                val body = d.text.ifEmpty { if (d.images > 0) "Picture" else "" }
                groups[id] = thread(id, d.addrs.ifEmpty { listOf("") }, body, date, c.getInt(3) == 0)
            }
        }
        // MMS rows can add threads beyond max, so the merged list is re-sorted and trimmed.
        return groups.values.sortedByDescending { it.optLong("at") }.take(max)
    }

    private fun thread(id: Long, addrs: List<String>, snippet: String, at: Long, unread: Boolean): JSONObject {
        // An address with no contact name is shown as the address itself.
        val names = addrs.map { name(it).ifEmpty { it } }
        val o = JSONObject().put("id", "$id").put("addrs", jsonArray(addrs))
            .put("name", names.joinToString(", ")).put("snippet", snippet.take(160))
            .put("at", at).put("unread", unread)
        // Only a one-person thread gets a photo.
        if (addrs.size == 1) photo(addrs[0]).takeIf(String::isNotEmpty)?.let { o.put("photo", it) }
        return o
    }

    /** Someone's contact picture as a small `data:` URL. `""` when there isn't one.
     *  Cached by address like [name]. */
    private fun photo(address: String): String {
        if (address.isEmpty() || !hub.granted(android.Manifest.permission.READ_CONTACTS)) return ""
        synchronized(photos) { photos[address] }?.let { return it }
        val result = runCatching {
            val thumb = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                arrayOf(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: return@runCatching ""
            // Decode, scale to a 64px square, re-encode as JPEG.
            val bmp = cr.openInputStream(Uri.parse(thumb))?.use { BitmapFactory.decodeStream(it) }
                ?: return@runCatching ""
            // The image is always scaled to 64×64, so a non-square picture is stretched rather
            // than cropped.
            val scaled = Bitmap.createScaledBitmap(bmp, 64, 64, true)
            val out = java.io.ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            "data:image/jpeg;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
        }.getOrDefault("")
        // The cache is emptied wholesale once it passes 500 entries, so memory stays bounded
        // without any per-entry eviction. Misses are cached as "" too, so an address with no photo
        // is not looked up again.
        synchronized(photos) { if (photos.size > 500) photos.clear(); photos[address] = result }
        return result
    }

    /** One conversation's recent messages, newest first — "more" means the caller
     *  can ask again with an older `before` to page back. */
    fun thread(m: JSONObject): JSONObject {
        // An id that is not a number gets an empty, final page that echoes the id back, instead of
        // an error.
        val id = str(m, "id", 20).toLongOrNull() ?: return msg("sms.thread", "id" to str(m, "id", 20), "items" to JSONArray(), "more" to false)
        // A missing or non-positive before means no upper bound, which gives the newest page.
        val before = m.optLong("before", 0).takeIf { it > 0 } ?: Long.MAX_VALUE
        val n = m.optInt("n", 50).coerceIn(1, 200)
        val out = ArrayList<JSONObject>()
        cr.query(Uri.parse("content://sms"), SMS_COLS, "thread_id = ? AND date < ? AND type != 3",
            arrayOf(id.toString(), before.toString()), "date DESC")?.use { c ->
            while (c.moveToNext() && out.size <= n) out += sms(c)
        }
        cr.query(Uri.parse("content://mms"), MMS_COLS, "thread_id = ? AND date < ? AND msg_box != 3",
            arrayOf(id.toString(), (before / 1000).toString()), "date DESC")?.use { c ->
            var rows = 0
            // The MMS bound is only to the second, so a message from the same second as before can
            // slip through. The "at" check restores the exact millisecond bound.
            while (c.moveToNext() && rows++ <= n) { val x = mms(c) ?: continue; if (x.optLong("at") < before) out += x }
        }
        out.sortByDescending { it.optLong("at") }
        out.forEach { it.remove("thread") }
        return msg("sms.thread", "id" to "$id", "before" to m.optLong("before", 0),
            "items" to jsonArray(out.take(n)), "more" to (out.size > n))
    }

    // Status mapping: SMS statuses are type-based. Outbox (4) and queued (6) show as
    // "sending", failed (5) as "failed"; ordinary sent (2) stays status-less. MMS uses
    // msg_box 4→sending, 5→failed. Delivery receipts aren't tracked.
    private fun sms(c: android.database.Cursor): JSONObject {
        val type = c.getInt(4); val address = c.getString(1).orEmpty(); val body = c.getString(2).orEmpty()
        return JSONObject().put("id", "s${c.getLong(0)}").put("thread", "${c.getLong(5)}")
            .put("body", body.take(5000)).put("at", c.getLong(3)).put("out", type != 1)
            .put("from", if (type == 1) address else "").put("fromName", if (type == 1) name(address) else "")
            .put("status", when (type) { 5 -> "failed"; 4, 6 -> "sending"; else -> "" })
    }

    private fun mms(c: android.database.Cursor): JSONObject? {
        val id = c.getLong(0); val box = c.getInt(2)
        val d = mmsDetail(id, box == 1)
        // Pictures are only named here by part id; part() fetches one on demand.
        val parts = JSONArray(); d.parts.forEach { (pid, ct) -> parts.put(JSONObject().put("id", "p$pid").put("type", ct)) }
        return JSONObject().put("id", "m$id").put("thread", "${c.getLong(3)}").put("body", d.text.take(5000))
            .put("at", c.getLong(1) * 1000).put("out", box != 1).put("from", d.from)
            .put("fromName", if (d.from.isNotEmpty()) name(d.from) else "")
            .put("status", when (box) { 5 -> "failed"; 4 -> "sending"; else -> "" })
            .put("parts", parts)
    }

    /** A received or sent MMS's text, its image parts, and its sender — the parts
     *  table holds the actual message and the 137 addr row says who it's from,
     *  neither of which the message table's normal columns carry. */
    private class Mms(val text: String, val parts: List<Pair<Long, String>>, val from: String, val addrs: List<String>) { val images get() = parts.size }

    /** Text of an MMS plus the ids of its image parts — text/plain parts only, not SMIL
     *  or anything else, so the body is what the person actually wrote. */
    private fun mmsDetail(id: Long, incoming: Boolean): Mms {
        val text = StringBuilder()
        val parts = ArrayList<Pair<Long, String>>()
        cr.query(Uri.parse("content://mms/part"), arrayOf("_id", "ct", "text"), "mid = ?", arrayOf(id.toString()), null)?.use { c ->
            while (c.moveToNext()) {
                val ct = c.getString(1).orEmpty()
                when {
                    ct == "text/plain" -> c.getString(2)?.let { if (text.isNotEmpty()) text.append('\n'); text.append(it) }
                    ct.startsWith("image/") -> parts += c.getLong(0) to ct
                }
            }
        }
        // Participants, from the message's own address table: 137 is the sender,
        // "insert-address-token" a placeholder that isn't shown.
        var from = ""; val participants = ArrayList<String>()
        cr.query(Uri.parse("content://mms/$id/addr"), arrayOf("address", "type"), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val address = c.getString(0) ?: continue
                if (address == "insert-address-token") continue
                if (c.getInt(1) == 137) from = address else participants += address
            }
        }
        // addrs is every other address, sender first on a received one, without
        // blanks or repeats.
        val addrs = (listOf(if (incoming) from else "") + participants).filter(String::isNotEmpty).distinct()
        // The sender is only recorded for a received MMS. An outgoing one has an empty from, and
        // its addrs holds just the recipients.
        return Mms(text.toString(), parts, if (incoming) from else "", addrs)
    }

    /** One of a message's picture parts, scaled into a `data:` URL for display.
     *  Pulled fresh on demand rather than cached here. */
    fun part(id: String): String? {
        // Only ids of the form "p<number>" as produced by mms() are accepted. Anything else
        // returns null.
        val partId = id.removePrefix("p").toLongOrNull() ?: return null
        val uri = Uri.parse("content://mms/part/$partId")
        return runCatching {
            // Size first, pixels second, so a large photo is never decoded whole.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, opts) }
            // This picks the smallest power of two that brings the longer side to 1024 or below.
            // For example, a 4000px side tries 1 and 2, then stops at 4 (4000/4 = 1000). If the
            // bounds read failed, the size stays 0 and the sample is 1.
            val sample = generateSequence(1) { it * 2 }.first { maxOf(opts.outWidth, opts.outHeight) / it <= 1024 }
            val bmp = cr.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
                ?: return@runCatching null
            val out = java.io.ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            "data:image/jpeg;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
        }.getOrNull()
    }

    /** Phone numbers arrive as typed (spaces, dashes, parens…); only digits and
     *  `+*#` are kept. A value with none of those is kept as typed, trimmed. */
    private fun address(v: String) = v.filter { it.isDigit() || it in "+*#" }.ifEmpty { v.trim() }

    /** The radio to send through: a SIM by subscription id, or the default. */
    @SuppressLint("MissingPermission")
    private fun manager(m: JSONObject): android.telephony.SmsManager {
        // A requested SIM is only honoured if it appears in sims(). On a single-SIM phone that
        // list is empty, so the default manager is always used.
        val sim = m.optInt("sim", -1).takeIf { it >= 0 && sims().let { a -> (0 until a.length()).any { i -> a.getJSONObject(i).optInt("id") == it } } }
        if (sim != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return ctx.getSystemService(android.telephony.SmsManager::class.java).createForSubscriptionId(sim)
        if (sim != null) @Suppress("DEPRECATION") return android.telephony.SmsManager.getSmsManagerForSubscriptionId(sim)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(android.telephony.SmsManager::class.java)
        else @Suppress("DEPRECATION") android.telephony.SmsManager.getDefault()
    }

    /** Sending reports its outcome as sms.sent, including a refused send. */
    @SuppressLint("MissingPermission")
    fun send(m: JSONObject) {
        val ref = str(m, "ref", 60); val to = address(str(m, "to", 60)); val body = str(m, "body", 5000)
        // Every refusal still reports under the caller's ref, so the caller always gets an
        // outcome.
        val fail: (String) -> Unit = { e -> core.send(msg("sms.sent", "ref" to ref, "ok" to false, "error" to e)) }
        if (!hub.granted(android.Manifest.permission.SEND_SMS)) return fail("Allow sending messages on the phone")

        // A group or a picture goes out as MMS.
        val addrs = m.optJSONArray("addrs")?.let { arr ->
            (0 until arr.length()).map { address(arr.optString(it).take(60)) }
                .filter(String::isNotEmpty).distinct().take(20)
        } ?: emptyList()
        val image = str(m, "image", 6_000_000)
        // A picture, or more than one distinct recipient, forces MMS. A lone "addrs" entry without
        // a picture still goes as SMS to "to".
        if (image.isNotEmpty() || addrs.size > 1) {
            hub.run {
                // When no addrs list was given, this falls back to the single "to" address. An
                // empty "to" is filtered out and then refused inside sendMms.
                val recipients = if (addrs.isEmpty()) listOf(to) else addrs
                runCatching { sendMms(m, ref, recipients.filter(String::isNotEmpty), body, image) }
                    .onFailure { fail(it.message ?: "Not sent") }
            }
            return
        }

        // Plain SMS needs both a recipient and non-blank text. Otherwise it reports failure rather
        // than sending nothing silently.
        if (to.isEmpty() || body.isBlank()) return fail("Nothing to send")
        runCatching {
            val mgr = manager(m)
            val parts = mgr.divideMessage(body)   // segment once so each part gets its own intent
            // Each part needs its own request code, or the one-shot broadcasts would collide. SMS
            // uses 7000–7999 and MMS uses 8000–8999, so the two never share a code.
            val sent = List(parts.size) { i ->
                PendingIntent.getBroadcast(ctx, 7000 + (req++ % 1000),
                    Intent(SENT).setPackage(ctx.packageName).putExtra("ref", ref).putExtra("last", i == parts.size - 1),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
            }
            mgr.sendMultipartTextMessage(to, null, parts, ArrayList(sent), null)
        }.onFailure { fail(it.message ?: "Not sent") }
    }

    // MMS PDUs are written to their own cache subdirectory, which the telephony stack
    // reads through the FileProvider.
    private fun mmsDir(): java.io.File = java.io.File(ctx.cacheDir, "mms").apply { mkdirs() }

    @SuppressLint("MissingPermission")
    private fun sendMms(m: JSONObject, ref: String, to: List<String>, body: String, image: String) {
        val fail: (String) -> Unit = { e -> core.send(msg("sms.sent", "ref" to ref, "ok" to false, "error" to e)) }
        if (to.isEmpty() || (body.isBlank() && image.isEmpty())) return fail("Nothing to send")
        val mgr = manager(m)
        val text = body.trim()

        var jpeg: ByteArray? = null
        if (image.isNotEmpty()) {
            // If the "base64," marker is missing, nothing is decoded. The empty result is then
            // reported as an unreadable picture.
            val raw = runCatching { Base64.decode(image.substringAfter("base64,", ""), Base64.DEFAULT) }.getOrNull()
            if (raw == null || raw.isEmpty()) return fail("That picture can't be read")
            // Leave room under the carrier's limit (read for the radio we're about to
            // send through) for the text and the rest of the PDU.
            val limit = (MmsPdu.limit(mgr) * 0.9).toInt() - text.toByteArray().size - 2048
            jpeg = MmsPdu.fit(raw, limit) ?: return fail("That picture is too big for MMS")
        }

        val dir = mmsDir()
        // Housekeeping: drop PDUs older than an hour that were never cleaned up.
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 3_600_000) it.delete() }

        // The file name uses req before the increment below, so it matches that send's
        // request-code slot. Adding the time in milliseconds keeps names apart across wraps.
        val name = "send-${System.currentTimeMillis()}-${req % 1000}.pdu"
        val pdu = MmsPdu.sendReq(to, text, jpeg, "T" + java.lang.Long.toHexString(System.nanoTime()))
        val file = java.io.File(dir, name).apply { writeBytes(pdu) }
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        val sent = PendingIntent.getBroadcast(ctx, 8000 + (req++ % 1000),
            Intent(MMS_SENT).setPackage(ctx.packageName).putExtra("ref", ref).putExtra("file", name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
        @Suppress("DEPRECATION")
        mgr.sendMultimediaMessage(ctx, uri, null, null, sent)
    }

    /** The SIMs to offer — empty on a single-SIM phone (nothing to pick between). */
    @SuppressLint("MissingPermission")
    fun sims(): JSONArray = JSONArray().apply {
        // Without phone-state permission, no SIMs are offered.
        if (!hub.granted(android.Manifest.permission.READ_PHONE_STATE)) return@apply
        val sm = ctx.getSystemService(SubscriptionManager::class.java) ?: return@apply
        val subs = runCatching { sm.activeSubscriptionInfoList }.getOrNull().orEmpty()
        // With fewer than two active subscriptions, the list stays empty.
        if (subs.size < 2) return@apply
        subs.forEach { s ->
            // The SIM's display name, or its slot when that is blank.
            val label = listOf(s.displayName?.toString(), "SIM ${s.simSlotIndex + 1}")
                .firstNotNullOf { it?.takeIf(String::isNotBlank) }.take(40)
            put(JSONObject().put("id", s.subscriptionId).put("label", label))
        }
    }

    /** Contact name for an address, `""` when unknown; cached per session. */
    private fun name(address: String): String {
        if (address.isEmpty() || !hub.granted(android.Manifest.permission.READ_CONTACTS)) return ""
        synchronized(names) { names[address] }?.let { return it }
        val found = runCatching {
            cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }.orEmpty()
        }.getOrDefault("")
        // The same wholesale reset applies here, at 2000 entries. Unknown addresses are cached as
        // "" as well.
        synchronized(names) { if (names.size > 2000) names.clear(); names[address] = found }
        return found
    }
}
