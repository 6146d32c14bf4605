package com.garnonia.android

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

// Calls — follows the phone's call state, reports it to the laptop and
// carries out the laptop's call actions. The live call itself is handled
// through CallCompanion; this class falls back to Telecom where it can't.
class Calls(private val hub: Hub, private val core: Core) {

    private val ctx = core.ctx
    private var registered = false
    private var state = "idle"      // idle | ringing | offhook
    private var number = ""         // the other party of this call
    private var dir = ""            // in | out
    private var since = 0L          // when this call started ringing or went off-hook
    private var dialed = ""         // last outgoing number this app dialed
    private var dialedAt = 0L       // when — so one call can't claim a stale dial
    private var silenced = false    // the ring volume was lowered by 'silence'

    fun start() {
        if (registered) return
        if (!hub.granted(Manifest.permission.READ_PHONE_STATE)) return
        registered = true
        // Changes on the companion's live call are reported as well.
        CallCompanion.onChange = { report() }
        ctx.registerReceiver(
            receiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        )
        // Report the current state right away instead of waiting for the
        // next broadcast; a failed read counts as idle.
        val boot = runCatching {
            ctx.getSystemService(TelephonyManager::class.java).callState
        }.getOrDefault(TelephonyManager.CALL_STATE_IDLE)
        // state is forced to idle before the boot read so that changed() sees a real transition
        // and sets dir, number and since.
        state = "idle"
        when (boot) {
            TelephonyManager.CALL_STATE_RINGING ->
                changed(TelephonyManager.EXTRA_STATE_RINGING, "")
            TelephonyManager.CALL_STATE_OFFHOOK ->
                changed(TelephonyManager.EXTRA_STATE_OFFHOOK, "")
            else -> report()    // idle: send one baseline
        }
    }

    fun stop() {
        // Unregistering may throw if the receiver is not registered; it is ignored so stop() can
        // always finish.
        if (registered) runCatching { ctx.unregisterReceiver(receiver) }
        registered = false
        CallCompanion.onChange = null
        // Stopping during a silenced ring would otherwise leave the ring stream muted.
        unsilence()
        state = "idle"
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val s = i.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
            changed(s, i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: "")
        }
    }

    private fun changed(s: String, incoming: String) {
        // Map the broadcast's state to idle | offhook | ringing.
        val next = when (s) {
            TelephonyManager.EXTRA_STATE_RINGING -> "ringing"
            TelephonyManager.EXTRA_STATE_OFFHOOK -> "offhook"
            else -> "idle"
        }
        val now = System.currentTimeMillis()
        // A repeated state with a new, non-empty number is reported without touching dir or since;
        // the ringing broadcast can arrive first without the number and again with it.
        if (next == state) {
            // A repeated state is only worth a report when it brings a new,
            // non-empty number.
            if (incoming.isEmpty()) return
            if (incoming == number) return
            number = incoming
        } else {
            when (next) {
                "ringing" -> { dir = "in"; number = incoming; since = now }
                "offhook" -> {
                    // Off-hook after ringing is an answered incoming call, so dir and number from
                    // the ring are kept and only since moves to the answer time.
                    if (state == "idle") {
                        // Off-hook straight from idle is an outgoing call; the
                        // number is ours only if this app dialed within the
                        // last minute.
                        dir = "out"
                        // Example: dialed at t and off-hook at t+59,999 ms claims the number; at
                        // t+60,000 it does not, and the number is left empty for report() to fill
                        // from the companion.
                        val own = now - dialedAt < 60_000
                        number = if (own) dialed else ""
                        // A dial is claimed by one call only.
                        if (own) dialedAt = 0L
                    }
                    since = now
                }
            }
            // The volume is restored on any move out of ringing, whether the call was answered or
            // rejected.
            if (state == "ringing") unsilence()    // leaving a ring restores the volume
            state = next
        }
        report()
    }

    private fun unsilence() {
        if (!silenced) return
        silenced = false
        // Undo the ring-volume drop made by 'silence'.
        runCatching {
            ctx.getSystemService(AudioManager::class.java)
                .adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
        }
    }

    /**
     * The fields are copied into locals before hub.run so the message reflects one moment;
     * report() can be reached from the receiver, from act() and from CallCompanion.onChange.
     */
    private fun report() {
        val st = state
        val d = dir
        val s = since
        val n = number.ifEmpty {
            // No number from the broadcast: take the companion's during a call.
            if (st == "idle") "" else CallCompanion.number().also { number = it }
        }
        // In-call controls need a live call held by the companion.
        val live = st != "idle" && CallCompanion.current() != null
        // The actions the laptop may offer for the current state.
        val can = mutableListOf<String>()
        if (st == "ringing") can.add("silence")
        if (st == "offhook" && live) {
            can.add("dtmf")
            if (CallCompanion.canHold()) can.add("hold")
        }
        // held is only true with a live companion call while off-hook; in any other state it is
        // false, even if the companion says otherwise.
        val held = st == "offhook" && live && CallCompanion.held()
        val silencedNow = silenced
        hub.run {
            // One contacts query for name and photo; skipped without a number.
            val info = n.takeIf { it.isNotEmpty() }?.let { lookup(it) }
            core.send(msg("call.state", "state" to st, "number" to n,
                "name" to (info?.first ?: ""), "photo" to info?.second,
                "dir" to d, "since" to s, "held" to held, "silenced" to silencedNow,
                "can" to jsonArray(can)))
        }
    }

    fun act(m: JSONObject) {
        val a = str(m, "a", 20)
        val tm = ctx.getSystemService(TelecomManager::class.java)
        // Every outcome, success or failure, is answered with a call.done.
        runCatching<Unit> {
            when (a) {
                "answer" -> if (!CallCompanion.answer()) {
                    // No live call through the companion — answer via Telecom.
                    if (!hub.granted(Manifest.permission.ANSWER_PHONE_CALLS)) error("answer")
                    tm.acceptRingingCall()
                }
                "end" -> if (!CallCompanion.end()) {
                    // Ending through Telecom needs the same permission as answering, so its
                    // absence is reported as "answer".
                    if (!hub.granted(Manifest.permission.ANSWER_PHONE_CALLS)) error("answer")
                    if (!tm.endCall()) error("end")
                }
                "dial" -> {
                    // Only digits and "+*#,;" are kept. A number with '*' or
                    // '#' is a service code: it is opened in the dialer for
                    // the user to confirm instead of being placed.
                    val n = str(m, "number", 60).filter { it.isDigit() || it in "+*#,;" }
                    if (n.isEmpty()) error("number")
                    // Service codes return early with their own call.done, so the shared reply
                    // below is skipped and only one reply is sent.
                    if (n.any { it == '*' || it == '#' }) {
                        openDialer(n)
                        core.send(msg("call.done", "a" to a, "ok" to true, "onPhone" to true))
                        return
                    }
                    if (!hub.granted(Manifest.permission.CALL_PHONE)) error("dial")
                    // Recorded just before placeCall so the off-hook that follows within a minute
                    // is matched to this number; if placeCall throws, the record stays and a
                    // manual call within the minute could take it.
                    dialed = n; dialedAt = System.currentTimeMillis()    // claim the OUTBOUND we're about to place
                    val extra = Bundle()
                    sim(str(m, "sim", 200))?.let {
                        extra.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
                    }
                    tm.placeCall(Uri.fromParts("tel", n, null), extra)
                }
                "dtmf" -> {    // touch-tones into the open call
                    val digit = str(m, "key", 1).firstOrNull()
                    if (digit == null || !(digit.isDigit() || digit == '*' || digit == '#')) error("key")
                    if (!CallCompanion.dtmf(digit)) error("dtmf")
                }
                "hold" -> {    // park/resume the call
                    if (!CallCompanion.hold(m.optBoolean("on"))) error("hold")
                }
                "mute" -> {    // mute or unmute the microphone
                    ctx.getSystemService(AudioManager::class.java).setMicrophoneMute(m.optBoolean("on"))
                }
                "silence" -> {    // soften the ring — only while ringing
                    if (state != "ringing") error("silence")
                    // If silenceRinger fails, the ring stream is muted instead. silenced is set
                    // either way, so a second "silence" never mutes twice, and unsilence() unmutes
                    // only once.
                    val done = runCatching { tm.silenceRinger() }.isSuccess
                    if (!done && !silenced) {    // fall back to lowering the ring volume (once)
                        ctx.getSystemService(AudioManager::class.java)
                            .adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
                    }
                    silenced = true
                    report()
                }
                else -> error("unknown")
            }
        }.let { r ->
            core.send(msg("call.done", "a" to a, "ok" to r.isSuccess,
                "error" to r.exceptionOrNull()?.message))
        }
    }

    // Pre-fill the stock dialer with a number (DIAL opens it, never dials).
    // Launched directly when allowed; otherwise, or when the launch fails,
    // a notification opens it.
    private fun openDialer(n: String) {
        val i = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", n, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Starting an activity from the background is only tried with overlay permission or while
        // the app's screen is shown.
        if (Settings.canDrawOverlays(ctx) || MainActivity.shown) {
            if (runCatching { ctx.startActivity(i) }.isSuccess) return
        }
        Notify.dial(ctx, n, i)
    }

    // The call-capable accounts, for the laptop's SIM picker. Empty unless
    // there are at least two to choose from.
    fun sims(): JSONArray {
        val out = JSONArray()
        if (!hub.granted(Manifest.permission.READ_PHONE_STATE)) return out
        val tm = ctx.getSystemService(TelecomManager::class.java)
        val handles = runCatching { tm.getCallCapablePhoneAccounts() }.getOrNull().orEmpty()
        // With fewer than two accounts there is nothing to choose, so the picker gets an empty
        // list.
        if (handles.size < 2) return out
        // An account without a label is shown as "SIM n".
        handles.forEachIndexed { i, h ->
            val label = runCatching { tm.getPhoneAccount(h)?.label?.toString() }.getOrNull().orEmpty()
            // Labels are cut to 40 characters; the fallback index is the position in the account
            // list, counting from 1.
            out.put(JSONObject().put("id", h.id).put("label", label.ifBlank { "SIM ${i + 1}" }.take(40)))
        }
        return out
    }

    // Resolve a picked account id back to its handle; null = the default.
    private fun sim(id: String): PhoneAccountHandle? {
        if (id.isEmpty() || !hub.granted(Manifest.permission.READ_PHONE_STATE)) return null
        return runCatching {
            val tm = ctx.getSystemService(TelecomManager::class.java)
            // An id that no longer matches any account gives null, and the call goes out on the
            // default account.
            tm.callCapablePhoneAccounts.firstOrNull { it.id == id }
        }.getOrNull()
    }

    // The most recent calls, newest first, at most 300.
    fun log(n: Int): JSONArray {
        val out = JSONArray()
        if (!hub.granted(Manifest.permission.READ_CALL_LOG)) return out
        val known = HashMap<String, String>()    // number -> resolved name, blank = none
        ctx.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
            null, null, "${CallLog.Calls.DATE} DESC"
        )?.use { c ->
            while (c.moveToNext() && out.length() < n.coerceIn(1, 300)) {
                val num = c.getString(0).orEmpty()
                // Without a cached name the contacts are asked, once per
                // number; a blank result is cached too.
                val name = c.getString(1)?.takeIf { it.isNotBlank() } ?: known.getOrPut(num) {
                    lookup(num, photo = false)?.first.orEmpty()
                }
                out.put(
                    JSONObject()
                        .put("number", num)
                        .put("name", name)
                        .put("type", when (c.getInt(2)) {
                            CallLog.Calls.OUTGOING_TYPE -> "out"
                            CallLog.Calls.MISSED_TYPE -> "missed"
                            CallLog.Calls.VOICEMAIL_TYPE -> "voicemail"
                            CallLog.Calls.REJECTED_TYPE -> "rejected"
                            CallLog.Calls.BLOCKED_TYPE -> "blocked"
                            else -> "in"
                        })
                        .put("at", c.getLong(3))
                        .put("dur", c.getLong(4))
                )
            }
        }
        return out
    }

    // Device contacts with their phone numbers, optionally matching `q`. One
    // contact yields one row per number, so rows are grouped by contact id,
    // up to 3000 contacts.
    fun contacts(q: String): JSONArray {
        val out = JSONArray()
        if (!hub.granted(Manifest.permission.READ_CONTACTS)) return out
        val cr = ctx.contentResolver
        // Blank query -> the full book; otherwise the provider's filter.
        val uri = if (q.isBlank()) Phone.CONTENT_URI
            else Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(q.trim()))
        val byId = LinkedHashMap<Long, JSONObject>()
        cr.query(
            uri,
            arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
                Phone.LABEL, ContactsContract.Data.STARRED),
            null, null, "${Phone.DISPLAY_NAME} COLLATE NOCASE"
        )?.use { c ->
            while (c.moveToNext() && byId.size < 3000) {
                val id = c.getLong(0)
                // Rows without a number are skipped and create no contact entry.
                val num = c.getString(2) ?: continue
                val entry = byId.getOrPut(id) {
                    // A contact without a name is labelled by its number.
                    val display = c.getString(1) ?: num
                    // Name and starred come from the first row seen for the contact; later rows
                    // only add numbers.
                    JSONObject().put("name", display)
                        .put("starred", c.getInt(5) == 1)
                        .put("numbers", JSONArray())
                }
                val nums = entry.getJSONArray("numbers")
                // Dedup on digits — a contact can carry the same number twice
                // under different formatting.
                val canon = num.filter { it.isDigit() || it == '+' }
                // Example: "+1 555-0100" and "+15550100" both reduce to "+15550100", so only the
                // first formatting is kept.
                if ((0 until nums.length()).any { nums.getJSONObject(it).optString("n").filter { d -> d.isDigit() || d == '+' } == canon }) continue
                val label = Phone
                    .getTypeLabel(ctx.resources, c.getInt(3), c.getString(4).orEmpty()).toString()
                nums.put(JSONObject().put("n", num).put("label", label))
            }
        }
        byId.values.forEach { out.put(it) }
        return out
    }

    // Resolve a number to (contact name, small photo); null when unknown or
    // on any failure.
    private fun lookup(n: String, photo: Boolean = true): Pair<String, String?>? {
        if (!hub.granted(Manifest.permission.READ_CONTACTS)) return null
        return runCatching {
            ctx.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(n)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI), null, null, null
            )?.use { c ->
                if (!c.moveToFirst()) return@use null
                val name = c.getString(0).orEmpty()
                // The call log passes photo=false and skips the thumbnail.
                val avatar = if (photo) c.getString(1)?.let { thumb(Uri.parse(it)) } else null
                name to avatar
            }
        }.getOrNull()
    }

    // Contact photo → a small (96px square) JPEG data-URL; null on failure.
    private fun thumb(uri: Uri): String? = runCatching {
        // A null stream throws here and is turned into null by runCatching.
        ctx.contentResolver.openInputStream(uri)!!.use { s ->
            val bmp = BitmapFactory.decodeStream(s) ?: return@runCatching null
            // The photo is scaled to 96×96 regardless of aspect ratio, so non-square photos are
            // stretched.
            val b = Bitmap.createScaledBitmap(bmp, 96, 96, true)
            val out = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.JPEG, 80, out)
            "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }.getOrNull()
}
