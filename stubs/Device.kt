// Stand-ins for the phone's own parts that Robolectric lacks (test scope, the host's part, not the app's):
// the system's data (contacts, call log, SMS/MMS and MediaStore, as content providers over one SQLite
// database, with a few rows and pictures made at start), the AndroidKeyStore, the SIM that sends texts,
// the video and Opus encoders, playback capture (its audio policy, and a tone as what plays), the default
// ringtone and alarm sound, the system's files app's provider on the phone's storage (Apps.kt's Storage),
// and the system's answers to the app: an incoming text, the phone-state
// broadcast, the permission prompt and special-access screens (Do Not Disturb access and the Accessibility
// settings among them), the Files app on the app's document root; the gyroscope and gravity sensor
// (tilt), the wallpaper (Wallpaper), the volume-changed broadcast (Audio), and the storage that keeps the app's
// data between runs (keep). install() puts them in place before the app starts.
package com.garnonia.stub

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.QueuedWork
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ProviderInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.audiopolicy.AudioPolicy
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.CallLog.Calls
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import com.garnonia.android.InputService
import com.garnonia.android.NotifListener
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.createTempDirectory
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.TempDirectory

object Device {
    private lateinit var app: Application
    /** The activities alive, for the permission requests they make. */
    private val live = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())
    private val told = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private val answered = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    @Volatile private var special: String? = null
    /** The special-access screen the app opened was left (back) or the app came back over it: nothing is asked any more. */
    fun left() { special = null }

    /** Everything in place before the app starts; [who] picks the phone's own data ("" this phone, "2" the second). */
    fun install(app: Application, who: String = "") {
        this.app = app
        Security.addProvider(Keys)
        Robolectric.buildContentProvider(SystemData::class.java)
            .create(ProviderInfo().apply { authority = "sms;mms;mms-sms;call_log;com.android.contacts;media" }).get().seed(OWN.getValue(who))
        // The system's files app's provider over the phone's storage, for the folder picker.
        Robolectric.buildContentProvider(Storage::class.java).create(ProviderInfo().apply {
            authority = Storage.AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission })
        // The default ringtone and alarm sound: a tone among the phone's media, which the media player knows.
        val tone = File(Environment.getExternalStorageDirectory(), "Ringtones/Tone.wav").apply { parentFile!!.mkdirs(); writeBytes(wav(2)) }
        val sound = app.contentResolver.insert(Uri.parse("content://media/external/audio/media"), values("_display_name" to tone.name,
            "relative_path" to "Ringtones/", "mime_type" to "audio/wav", "_size" to tone.length(), "duration" to 2000))!!
        for (k in listOf(Settings.System.RINGTONE, Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND)) Settings.System.putString(app.contentResolver, k, "$sound")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(2000, 0))
        // The SIM's SMS service: the phone's one SIM (subscription 1) is the one texts go through.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDelegatingProxy(ISms::class.java, Sim()))
        // The phone's video codec, for its screen on the computer and between phones.
        for (add in listOf(ShadowMediaCodec::addEncoder, ShadowMediaCodec::addDecoder))
            // The codec copies each input buffer to its output unchanged, so nothing is actually
            // H.264 encoded or decoded here, unlike a real AVC codec.
            add(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
        // The sound's encoder passes its PCM through, 20 ms of 48 kHz stereo a buffer (an Opus frame's time); what plays is a tone.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(3840, 3840) { i, o -> o.put(i) })
        val tones = Collections.synchronizedMap(WeakHashMap<AudioRecord, Tone>())
        ShadowAudioRecord.setSourceProvider { r -> tones.getOrPut(r) { Tone(r.sampleRate, r.channelCount) } }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { live += a }
            override fun onActivityDestroyed(a: Activity) { live -= a }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
        // Robolectric lists the activities the app starts (the start command takes them from there); the
        // special-access settings screens among them are noted on the way in, for `allow`/`deny`.
        val shadow = Shadow.extract<Any>(ShadowInstrumentation.getInstrumentation())
        ShadowInstrumentation::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }
            .set(shadow, Collections.synchronizedList(object : ArrayList<Intent>() {
                override fun add(element: Intent) = super.add(element).also { if (element.action in SPECIAL) special = element.action }
            }))
        // The phone's gyroscope and gravity sensor, which `tilt` moves.
        shadowOf(app.getSystemService(SensorManager::class.java)).apply { SENSORS.forEach { addSensor(ShadowSensor.newInstance(it)) } }
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable { override fun run() { sim(); prompt(); main.postDelayed(this, 200) } })
    }

    /** What plays, as a recorder hears it: a 440 Hz tone of 16-bit samples, each read waiting until what it asks for has played. */
    private class Tone(val rate: Int, val channels: Int) : ShadowAudioRecord.AudioRecordSource {
        private var start = 0L; private var at = 0L   // the first read's time, and the frames given since
        @Synchronized private fun fill(size: Int, put: (Short) -> Unit): Int {
            val n = size / (2 * channels)
            if (start == 0L) start = System.nanoTime()
            val wait = start + (at + n) * 1_000_000_000L / rate - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            repeat(n) { val v = (8000 * Math.sin(2 * Math.PI * 440 * (at + it) / rate)).toInt().toShort(); repeat(channels) { put(v) } }
            at += n
            return n * 2 * channels
        }
        override fun readInDirectBuffer(b: ByteBuffer, size: Int, blocking: Boolean) =
            b.order(ByteOrder.LITTLE_ENDIAN).let { o -> fill(minOf(size, b.remaining())) { o.putShort(it) } }
        override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            var i = off
            return fill(size) { a[i++] = it.toByte(); a[i++] = (it.toInt() shr 8).toByte() }
        }
    }

    /** A WAV file of [seconds] of a 440 Hz tone, 8 kHz 16-bit mono. */
    private fun wav(seconds: Int): ByteArray {
        val n = 8000 * seconds
        return java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + 2 * n); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(2 * n)
            repeat(n) { putShort((8000 * Math.sin(2 * Math.PI * 440 * it / 8000)).toInt().toShort()) }
        }.array()
    }

    /** `-Dphone.data=DIR`: the phone's storage keeps the app's data (files, shared prefs, databases: DIR/data) and its keys in the
     *  keystore (DIR/keystore) between runs: the app starts with DIR's, and its own go back to DIR as the JVM ends (the run
     *  ended, or the app ended its process). */
    fun keep(app: Application, dir: File) {
        val (own, data, keys) = Triple(app.dataDir, File(dir, "data"), File(dir, "keystore"))
        if (data.isDirectory) data.copyRecursively(own, true)
        if (keys.isFile) Keys.load(keys)
        // Robolectric deletes its folder as the JVM ends, alongside this hook; the hook deletes it, once the data is saved.
        val temp = RuntimeEnvironment.getTempDirectory()
        ReflectionHelpers.getStaticField<MutableSet<TempDirectory>>(TempDirectory::class.java, "tempDirectoriesToDelete").remove(temp)
        Runtime.getRuntime().addShutdownHook(Thread {
            runCatching { QueuedWork.waitToFinish() }   // the shared prefs' writes still waiting
            dir.deleteRecursively(); own.copyRecursively(data, true); Keys.save(keys)
            temp.basePath.toFile().deleteRecursively()
            println("phone: the app's data is kept in $dir for the next start")
        })
    }

    /** `tilt X Y Z [SECONDS]`: the phone turns at X, Y, Z rad/s about its own axes for SECONDS (0.3 unless given), held face up:
     *  the gravity sensor reads the earth's pull along its z axis, then the gyroscope reads the turn every 10 ms of [step]. */
    fun tilt(a: List<Double>, step: (Long) -> Unit) {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        val (gyro, gravity) = SENSORS.map { sm.getSensorList(it)[0] }
        fun read(s: Sensor, v: FloatArray) = sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), s)
        read(gravity, floatArrayOf(0f, 0f, SensorManager.GRAVITY_EARTH))
        repeat((a.getOrElse(3) { 0.3 } * 100).toInt()) { step(10); read(gyro, FloatArray(3) { a[it].toFloat() }) }
    }

    /** `wallpaper PATH`: the user sets the picture at PATH as the phone's wallpaper; the system tells the apps. */
    fun wallpaper(path: String) {
        Wallpaper.picture = BitmapFactory.decodeFile(path) ?: return println("no picture at $path")
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
    }

    /**
     * The preferred SMS subscription is always 1 here, whatever the phone's settings; Android
     * returns the user's chosen default subscription.
     */
    class Sim : Binder() { fun getPreferredSmsSubscription() = 1; fun asBinder() = this }

    /** `sms FROM TEXT`: a text comes in; the telephony stack stores it, which notifies the change. */
    fun sms(arg: String) {
        val (from, text) = arg.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // Only the row is stored and its change notified; no SMS_RECEIVED or SMS_DELIVER broadcast
        // goes out, unlike Android, which sends both for an incoming text.
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), values("address" to norm(from), "body" to text))
    }

    /** The call state last set by [call], and its number. */
    @Volatile var callState = "idle"; private set
    @Volatile var callNumber = ""; private set

    /** `call ringing|offhook|idle [NUMBER]`: the phone's call state and its broadcast. */
    fun call(arg: String) {
        val (state, number) = arg.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        if (state in setOf("ringing", "offhook", "idle")) { callState = state; callNumber = number }
        val (code, extra) = when (state) {
            "ringing" -> TelephonyManager.CALL_STATE_RINGING to TelephonyManager.EXTRA_STATE_RINGING
            "offhook" -> TelephonyManager.CALL_STATE_OFFHOOK to TelephonyManager.EXTRA_STATE_OFFHOOK
            "idle" -> TelephonyManager.CALL_STATE_IDLE to TelephonyManager.EXTRA_STATE_IDLE
            else -> return println("call ringing|offhook|idle [NUMBER]")
        }
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(code, number)
        // The broadcast goes to every receiver and always carries the number. Android sends it
        // only to holders of READ_PHONE_STATE, and adds the number only for READ_CALL_LOG holders.
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
    }

    /** `allow` / `deny`: the answer to the permission prompt open now, or else to the special-access screen the app opened last;
     *  [what] `accessibility`: the user turns the app's service on or off in the Accessibility settings. */
    fun answer(yes: Boolean, what: String = "") {
        val open = if (what == "accessibility") null else live.firstNotNullOfOrNull { a -> shadowOf(a).lastRequestedPermission?.takeIf { it !in answered }?.let { a to it } }
        if (open != null) {
            val (a, r) = open
            answered += r
            if (yes) shadowOf(app).grantPermissions(*r.requestedPermissions) else shadowOf(app).denyPermissions(*r.requestedPermissions)
            return a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                IntArray(r.requestedPermissions.size) { if (yes) PERMISSION_GRANTED else PERMISSION_DENIED })
        }
        val screen = (if (what == "accessibility") Settings.ACTION_ACCESSIBILITY_SETTINGS else special?.also { special = null }) ?: return println("nothing is asked")
        when (screen) {
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION -> if (yes) shadowOf(app).grantPermissions(ALL_FILES) else shadowOf(app).denyPermissions(ALL_FILES)
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> ShadowSettings.setCanDrawOverlays(yes)
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ->
                shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, yes)
            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS -> shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(yes)
            Settings.ACTION_ACCESSIBILITY_SETTINGS -> Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                if (yes) ComponentName(app, InputService::class.java).flattenToString() else "")
            else -> Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                if (yes) ComponentName(app, NotifListener::class.java).flattenToString() else "")
        }
    }

    /** `docs [PATH]`: the system's Files app on the app's document root (the computer's shared folder): the folder at PATH listed, or the file there opened. */
    fun docs(path: String) {
        val auth = "${app.packageName}.pcshare"
        val id = "/" + path.trim('/')
        val cr = app.contentResolver
        val root = cr.query(DocumentsContract.buildRootsUri(auth), null, Bundle.EMPTY, null)?.use { if (it.moveToFirst()) it.getString(2) else null }
            ?: return println("files: no folder from GarnoNia")
        val dir = cr.query(DocumentsContract.buildDocumentUri(auth, id), null, Bundle.EMPTY, null)?.use { it.moveToFirst() && it.getString(2) == Document.MIME_TYPE_DIR }
        if (dir != true) return println("files: $root$id: " + cr.openInputStream(DocumentsContract.buildDocumentUri(auth, id))!!.use { String(it.readBytes()) })
        cr.query(DocumentsContract.buildChildDocumentsUri(auth, id), null, Bundle.EMPTY, null)!!.use { c ->
            println("files: $root$id: " + generateSequence { if (c.moveToNext()) c.getString(1) + if (c.getString(2) == Document.MIME_TYPE_DIR) "/" else " (${c.getLong(3)} B)" else null }.joinToString())
        }
    }

    /** The system's prompt, once for each permission request an activity makes. */
    private fun prompt() {
        for (a in live) shadowOf(a).lastRequestedPermission?.takeIf { told.add(it) }?.let { r ->
            println("system: allow GarnoNia ${r.requestedPermissions.joinToString { it.substringAfterLast('.') }}? (allow | deny)")
        }
    }

    /** The SIM: what the app gives SmsManager (Robolectric's shadow keeps it) goes out, a text kept in the sent box, and is reported sent. */
    private fun sim() {
        val s = shadowOf(app.getSystemService(SmsManager::class.java))
        s.lastSentMultimediaMessageParams?.let { m ->
            s.clearLastSentMultimediaMessageParams(); m.sentIntent?.send(app, Activity.RESULT_OK, null); println("sim: sent a picture or group message")
        }
        val p = s.lastSentMultipartTextMessageParams ?: return
        s.clearLastSentMultipartTextMessageParams()
        val body = p.parts.joinToString("")
        app.contentResolver.insert(Uri.parse("content://sms/sent"), values("address" to p.destinationAddress, "body" to body))
        // Sent intents are always sent with RESULT_OK right away, and delivery intents never are.
        // On a phone, sending can fail and a delivery report may follow.
        p.sentIntents.forEach { it.send(app, Activity.RESULT_OK, null) }
        println("sim: sent to ${p.destinationAddress}: $body")
    }

    private const val ALL_FILES = android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
    private val SPECIAL = setOf(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
        Settings.ACTION_ACCESSIBILITY_SETTINGS)
    private val SENSORS = listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY)

    fun norm(number: String) = number.filter { it.isDigit() || it == '+' }

    fun values(vararg p: Pair<String, Any?>) = ContentValues().apply {
        for ((k, v) in p) when (v) {
            null -> putNull(k); is Int -> put(k, v); is Long -> put(k, v); is Boolean -> put(k, v); else -> put(k, v.toString())
        }
    }

    /** A phone's own data: contacts (name, number), texts (contact, body, incoming), calls (number, type, seconds),
     *  pictures (path, colour) and a file (path, text). */
    class Own(val people: List<Pair<String, String>>, val texts: List<Triple<Int, String, Boolean>>,
              val calls: List<Triple<String, Int, Int>>, val pictures: List<Pair<String, Int>>, val file: Pair<String, String>)

    private val OWN = mapOf(
        "" to Own(listOf("Ann Lee" to "+1 555-0100", "Bob Stone" to "+1 555-0101"),
            listOf(Triple(0, "Hi there, are we still on for lunch?", true), Triple(0, "Yes, 12:30 at the usual place", false),
                Triple(1, "Call me when you can", true)),
            listOf(Triple("+15550100", Calls.INCOMING_TYPE, 184), Triple("+15550101", Calls.MISSED_TYPE, 0), Triple("+15550142", Calls.OUTGOING_TYPE, 62)),
            listOf("DCIM/Camera/IMG_0001.jpg" to 0xff3b82f6.toInt(), "DCIM/Camera/IMG_0002.jpg" to 0xfff59e0b.toInt(),
                "Pictures/Screenshots/Screenshot_0001.jpg" to 0xff10b981.toInt()),
            "Documents/notes.txt" to "Shopping: bread, milk, tomatoes\n"),
        "2" to Own(listOf("Cleo Park" to "+1 555-0200", "Dan Moss" to "+1 555-0201"),
            listOf(Triple(0, "Did you get the tickets?", true), Triple(0, "Yes, two for Friday", false),
                Triple(1, "Running ten minutes late", true)),
            listOf(Triple("+15550200", Calls.OUTGOING_TYPE, 95), Triple("+15550201", Calls.INCOMING_TYPE, 30)),
            listOf("DCIM/Camera/IMG_0101.jpg" to 0xff8b5cf6.toInt(), "DCIM/Camera/IMG_0102.jpg" to 0xffec4899.toInt(),
                "Pictures/Holiday/IMG_0103.jpg" to 0xff14b8a6.toInt()),
            "Documents/recipe.txt" to "Pancakes: 2 eggs, 250 ml milk, 125 g flour\n"),
    )

    /** The system's content providers, by authority, over one SQLite database: each URI reads the table (and rows) it names. */
    class SystemData : ContentProvider() {
        private val db: SQLiteDatabase = SQLiteDatabase.create(null)
        override fun onCreate(): Boolean { SCHEMA.forEach(db::execSQL); return true }

        /** The table a URI names, with the condition on its rows and that condition's values. */
        private fun at(uri: Uri): Triple<String, String?, Array<String>> {
            val s = uri.pathSegments
            val id = s.lastOrNull()?.takeIf { it.all(Char::isDigit) }
            fun rows(t: String, kind: String? = null) =
                Triple(t, listOfNotNull(kind, id?.let { "_id = ?" }).joinToString(" AND ").ifEmpty { null }, listOfNotNull(id).toTypedArray())
            return when (uri.authority) {
                "sms" -> rows("sms", mapOf("inbox" to "type = 1", "sent" to "type = 2")[s.firstOrNull()])
                "mms" -> if (s.getOrNull(1) == "addr") Triple("addr", "msg_id = ?", arrayOf(s[0])) else rows(if (s.firstOrNull() == "part") "part" else "mms")
                "mms-sms" -> Triple(if (s.firstOrNull() == "conversations") "conversations" else "canonical_addresses", null, arrayOf())
                "call_log" -> rows("calls")
                "com.android.contacts" -> when {
                    s.firstOrNull() == "phone_lookup" -> Triple("phones", "norm = ?", arrayOf(norm(s[1])))
                    s.getOrNull(2) == "filter" -> Triple("phones", "display_name LIKE ? OR norm LIKE ?", arrayOf("%${s[3]}%", "%${norm(s[3]).ifEmpty { s[3] }}%"))
                    s.firstOrNull() == "contacts" -> Triple("phones", "contact_id = ?", arrayOf(s[1]))
                    else -> Triple("phones", null, arrayOf())
                }
                else -> rows("files", mapOf("images" to "media_type = 1", "video" to "media_type = 3", "downloads" to "is_download = 1")[s.getOrNull(1)])
            }
        }

        private fun where(w: String?, sel: String?) = listOfNotNull(w, sel).joinToString(" AND ") { "($it)" }.ifEmpty { null }

        override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
            at(uri).let { (t, w, a) -> db.query(t, cols, where(w, sel), a + args.orEmpty(), null, null, sort) }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val t = at(uri).first
            val v = ContentValues(values ?: ContentValues())
            val now = System.currentTimeMillis()
            when (t) {
                "sms", "mms" -> {
                    // Each address has one thread, as the telephony stack keeps them.
                    if (t == "sms") v.put("type", mapOf("inbox" to 1, "sent" to 2)[uri.pathSegments.firstOrNull()] ?: v.getAsInteger("type") ?: 1)
                    if (!v.containsKey("date")) v.put("date", now)
                    if (!v.containsKey("read")) v.put("read", if (v.getAsInteger("type") == 1) 0 else 1)
                    if (!v.containsKey("thread_id")) v.put("thread_id", thread(v.getAsString("address")))
                }
                "calls" -> if (!v.containsKey("date")) v.put("date", now)
                "files" -> {
                    // MediaStore's own columns: where the file lies, its kind and album.
                    val kind = uri.pathSegments.getOrNull(1)
                    val mime = v.getAsString("mime_type").orEmpty()
                    val rel = v.getAsString("relative_path") ?: mapOf("images" to "Pictures/", "video" to "Movies/", "downloads" to "Download/")[kind].orEmpty()
                    v.put("relative_path", rel)
                    v.put("media_type", when { mime.startsWith("image/") -> 1; mime.startsWith("video/") -> 3; mime.startsWith("audio/") -> 2; else -> 0 })
                    if (kind == "downloads") v.put("is_download", 1)
                    if (!v.containsKey("_data")) v.put("_data", File(Environment.getExternalStorageDirectory(), rel + v.getAsString("_display_name")).path)
                    v.put("bucket_display_name", rel.trimEnd('/').substringAfterLast('/'))
                    v.put("bucket_id", rel.trimEnd('/').hashCode().toString())
                    if (!v.containsKey("date_added")) v.put("date_added", now / 1000)
                }
            }
            val known = db.rawQuery("SELECT * FROM $t LIMIT 0", null).use { it.columnNames.toSet() }
            v.keySet().retainAll(known)
            return ContentUris.withAppendedId(uri, db.insertOrThrow(t, null, v)).also(::changed)
        }

        override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<String>?): Int {
            val (t, w, a) = at(uri)
            val n = db.update(t, v, where(w, sel), a + args.orEmpty())
            // MediaStore reads the size of a file written through it again.
            if (t == "files") db.query(t, arrayOf("_id", "_data"), w, a, null, null, null).use {
                while (it.moveToNext()) db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf(File(it.getString(1)).length(), it.getLong(0)))
            }
            return n.also { if (it > 0) changed(uri) }
        }

        override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int {
            val (t, w, a) = at(uri)
            if (t == "files") db.query(t, arrayOf("_data"), where(w, sel), a + args.orEmpty(), null, null, null)
                .use { while (it.moveToNext()) File(it.getString(0)).delete() }
            return db.delete(t, where(w, sel), a + args.orEmpty()).also { if (it > 0) changed(uri) }
        }

        /** A media item's, a part's or a contact's photo file. */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val path = column(uri, "_data") ?: throw FileNotFoundException("$uri")
            return ParcelFileDescriptor.open(File(path).apply { parentFile?.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
        }

        // Only media rows have a MIME type here; the sms, call log and contacts URIs give null,
        // unlike the system providers, which return their cursor types.
        override fun getType(uri: Uri) = if (at(uri).first == "files") column(uri, "mime_type") else null

        private fun column(uri: Uri, c: String) = at(uri).let { (t, w, a) ->
            db.query(t, arrayOf(c), w, a, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
        }

        private fun changed(uri: Uri) {
            val cr = context!!.contentResolver
            cr.notifyChange(uri, null)
            if (uri.authority == "sms" || uri.authority == "mms") cr.notifyChange(Uri.parse("content://mms-sms/conversations"), null)
        }

        /** The thread of one address. */
        private fun thread(address: String?): Long {
            db.execSQL("INSERT OR IGNORE INTO canonical_addresses(address) VALUES(?)", arrayOf(address))
            val id = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address = ?", arrayOf(address)).use { it.moveToFirst(); it.getString(0) }
            db.execSQL("INSERT OR IGNORE INTO threads(recipient_ids) VALUES(?)", arrayOf(id))
            return db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", arrayOf(id)).use { it.moveToFirst(); it.getLong(0) }
        }

        private fun put(uri: String, vararg p: Pair<String, Any?>) = insert(Uri.parse(uri), values(*p))

        /** The rows and pictures a phone starts with. */
        fun seed(o: Own) {
            val now = System.currentTimeMillis()
            val system = createTempDirectory("garnonia-system").toFile()
            o.people.forEachIndexed { i, (name, number) ->
                put("content://com.android.contacts/data/phones", "contact_id" to i + 1, "display_name" to name, "data1" to number,
                    "data2" to 2, "starred" to (i == 0), "norm" to norm(number), "_data" to picture(File(system, "contact$i.jpg"), 96, 96, o.pictures[i].second).path,
                    "photo_thumb_uri" to "content://com.android.contacts/contacts/${i + 1}/photo")
            }
            o.texts.forEachIndexed { i, (who, body, incoming) ->
                put("content://sms/" + if (incoming) "inbox" else "sent", "address" to norm(o.people[who].second), "body" to body,
                    "date" to now - (o.texts.size - i) * 1_800_000L, "read" to (i < o.texts.lastIndex))
            }
            // A picture message from the second contact.
            val from = norm(o.people[1].second)
            val mms = put("content://mms", "address" to from, "date" to (now - 7_200_000) / 1000, "msg_box" to 1, "read" to 1).lastPathSegment
            put("content://mms/part", "mid" to mms, "ct" to "text/plain", "text" to "Look at this")
            put("content://mms/part", "mid" to mms, "ct" to "image/jpeg", "_data" to picture(File(system, "mms.jpg"), 320, 240, o.pictures[2].second).path)
            put("content://mms/$mms/addr", "msg_id" to mms, "address" to from, "type" to 137)
            o.calls.forEachIndexed { i, (number, type, seconds) ->
                put("content://call_log/calls", "number" to number, "type" to type, "duration" to seconds, "date" to now - (i + 1) * 3_600_000L)
            }
            o.pictures.forEachIndexed { i, (path, colour) ->
                val f = picture(File(Environment.getExternalStorageDirectory(), path), 640, 480, colour)
                put("content://media/external/images/media", "_display_name" to f.name, "relative_path" to path.substringBeforeLast('/') + "/",
                    "mime_type" to "image/jpeg", "width" to 640, "height" to 480, "_size" to f.length(),
                    "datetaken" to now - i * 86_400_000L, "date_added" to now / 1000 - i * 86_400)
            }
            File(Environment.getExternalStorageDirectory(), o.file.first).apply { parentFile!!.mkdirs(); writeText(o.file.second) }
        }

        /** A JPEG of a coloured square with a white disc. */
        private fun picture(f: File, w: Int, h: Int, colour: Int): File {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            Canvas(b).apply { drawColor(colour); drawCircle(w / 2f, h / 2f, minOf(w, h) / 4f, Paint().apply { color = -1 }) }
            f.parentFile!!.mkdirs(); f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            return f
        }

        companion object {
            private val SCHEMA = listOf(
                "CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER, type INTEGER)",
                "CREATE TABLE mms(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER)",
                "CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)",
                "CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)",
                "CREATE TABLE canonical_addresses(_id INTEGER PRIMARY KEY, address TEXT UNIQUE)",
                "CREATE TABLE threads(_id INTEGER PRIMARY KEY, recipient_ids TEXT UNIQUE)",
                "CREATE VIEW msgs AS SELECT thread_id, date, body AS snippet, read FROM sms WHERE type != 3 UNION ALL " +
                    "SELECT thread_id, date * 1000, (SELECT text FROM part WHERE mid = mms._id AND ct = 'text/plain'), read FROM mms WHERE msg_box != 3",
                "CREATE VIEW conversations AS SELECT threads._id AS _id, recipient_ids, MAX(date) AS date, snippet, " +
                    "(SELECT MIN(read) FROM msgs m WHERE m.thread_id = threads._id) AS read FROM threads JOIN msgs ON msgs.thread_id = threads._id GROUP BY threads._id",
                "CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)",
                "CREATE TABLE phones(_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, " +
                    "starred INTEGER, photo_thumb_uri TEXT, norm TEXT, _data TEXT)",
                "CREATE TABLE files(_id INTEGER PRIMARY KEY, media_type INTEGER, mime_type TEXT, _display_name TEXT, relative_path TEXT, " +
                    "_data TEXT, _size INTEGER, date_added INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0, " +
                    "duration INTEGER, bucket_id TEXT, bucket_display_name TEXT, is_pending INTEGER DEFAULT 0, is_download INTEGER DEFAULT 0)",
            )
        }
    }

    /** AndroidKeyStore: keys made through it stay in it under their alias, for this run; they are used here as the keystore would. */
    object Keys : Provider("AndroidKeyStore", "1", "stand-in AndroidKeyStore") {
        private val made = ConcurrentHashMap<String, Pair<Key, Array<Certificate>?>>()

        init {
            fun service(type: String, algorithm: String, make: () -> Any) =
                putService(object : Service(this, type, algorithm, Keys::class.java.name, null, null) { override fun newInstance(p: Any?) = make() })
            service("KeyStore", "AndroidKeyStore") { Store() }
            service("KeyGenerator", "AES") { Aes() }
            service("KeyPairGenerator", "EC") { Ec() }
        }

        private fun no(): Nothing = throw UnsupportedOperationException("not in the stand-in keystore")

        fun save(f: File) = ObjectOutputStream(f.outputStream()).use { it.writeObject(HashMap(made)) }
        @Suppress("UNCHECKED_CAST")
        fun load(f: File) = ObjectInputStream(f.inputStream()).use { made.putAll(it.readObject() as Map<String, Pair<Key, Array<Certificate>?>>) }

        /**
         * Only load, containsAlias, getKey and getCertificate work; aliases, deleteEntry, size,
         * getCertificateChain and the other entry calls throw UnsupportedOperationException,
         * unlike AndroidKeyStore, which supports them.
         */
        class Store : KeyStoreSpi() {
            /**
             * The stream and password are ignored, so load with anything succeeds and keeps the
             * keys already made.
             */
            override fun engineLoad(i: InputStream?, p: CharArray?) {}
            override fun engineContainsAlias(a: String) = made.containsKey(a)
            override fun engineGetKey(a: String, p: CharArray?): Key? = made[a]?.first
            override fun engineGetCertificate(a: String): Certificate? = made[a]?.second?.first()
            override fun engineGetCertificateChain(a: String) = no()
            override fun engineGetCreationDate(a: String) = no()
            override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) = no()
            override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = no()
            override fun engineSetCertificateEntry(a: String, c: Certificate) = no()
            override fun engineDeleteEntry(a: String) = no()
            override fun engineAliases() = no()
            override fun engineSize() = no()
            override fun engineIsKeyEntry(a: String) = no()
            override fun engineIsCertificateEntry(a: String) = no()
            override fun engineGetCertificateAlias(c: Certificate) = no()
            override fun engineStore(o: OutputStream?, p: CharArray?) = no()
        }

        /** An AES key under the spec's alias. */
        class Aes : KeyGeneratorSpi() {
            private var spec: KeyGenParameterSpec? = null
            override fun engineInit(r: SecureRandom?) = no()
            override fun engineInit(p: AlgorithmParameterSpec?, r: SecureRandom?) { spec = p as KeyGenParameterSpec }
            override fun engineInit(size: Int, r: SecureRandom?) = no()
            /**
             * The key is always 256 bits and exportable (its bytes are readable). The spec's key
             * size, purposes, block modes and user-authentication rules are ignored, which
             * AndroidKeyStore enforces.
             */
            override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")
                .also { made[spec!!.keystoreAlias] = it to null }
        }

        /** An EC P-256 pair with a self-signed certificate of the spec's subject and dates, under its alias. */
        class Ec : KeyPairGeneratorSpi() {
            private var spec: KeyGenParameterSpec? = null
            override fun initialize(size: Int, r: SecureRandom?) = no()
            override fun initialize(p: AlgorithmParameterSpec?, r: SecureRandom?) { spec = p as KeyGenParameterSpec }
            override fun generateKeyPair(): KeyPair {
                val s = spec!!
                // The pair is always P-256 with an exportable private key. Of the subject, only
                // the text after "CN=" is kept; the spec's key size and purposes are ignored.
                val held = HeldCertificate.Builder().ecdsa256().commonName(s.certificateSubject.name.substringAfter("CN="))
                    .validityInterval(s.certificateNotBefore.time, s.certificateNotAfter.time).build()
                made[s.keystoreAlias] = held.keyPair.private to arrayOf(held.certificate)
                return held.keyPair
            }
        }
    }
}

/** The telecom service: answering takes the ringing call off the hook and ending one hangs it up, through [Device.call]
 *  (Robolectric's answers and ends nothing). */
@Implements(TelecomManager::class)
class Telecom : ShadowTelecomManager() {
    /**
     * No permission is checked, unlike Android, where accepting or ending a call needs
     * ANSWER_PHONE_CALLS (or MODIFY_PHONE_STATE).
     */
    @Implementation override fun acceptRingingCall() { if (Device.callState == "ringing") Device.call("offhook ${Device.callNumber}") }
    @Implementation override fun endCall() = (Device.callState != "idle").also { if (it) Device.call("idle ${Device.callNumber}") }
}

/** The phone's wallpaper, which `wallpaper PATH` sets ([picture]): the drawable and colours the system's wallpaper service
 *  gives for it (Robolectric's WallpaperManager shadow has none on SDK 35: it can't load there). */
@Implements(WallpaperManager::class)
class Wallpaper {
    @Implementation fun getDrawable() = getDrawable(WallpaperManager.FLAG_SYSTEM)
    /**
     * [which] is ignored, so lock and system screens get the same picture. With none set this
     * gives null, where Android returns the built-in default wallpaper.
     */
    @Implementation fun getDrawable(@Suppress("UNUSED_PARAMETER") which: Int) = picture?.let { BitmapDrawable(RuntimeEnvironment.getApplication().resources, it) }
    @Implementation fun getWallpaperColors(@Suppress("UNUSED_PARAMETER") which: Int): WallpaperColors? = picture?.let(WallpaperColors::fromBitmap)

    companion object { @Volatile var picture: Bitmap? = null }
}

/** The audio service's part in playback capture: it registers the capture's audio policy (Robolectric's registers none);
 *  and a stream's volume changed, it sends VOLUME_CHANGED_ACTION as AudioService does (Robolectric's sends none). */
@Implements(AudioManager::class)
class Audio : ShadowAudioManager() {
    @Implementation override fun setStreamVolume(stream: Int, index: Int, flags: Int) = tell(stream) { super.setStreamVolume(stream, index, flags) }
    @Implementation override fun adjustStreamVolume(stream: Int, direction: Int, flags: Int) = tell(stream) { super.adjustStreamVolume(stream, direction, flags) }

    private fun tell(stream: Int, change: () -> Unit) {
        val was = getStreamVolume(stream)
        change()
        val now = getStreamVolume(stream)
        if (now != was) RuntimeEnvironment.getApplication().sendBroadcast(Intent(AudioManager.VOLUME_CHANGED_ACTION)
            .putExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, stream).putExtra(AudioManager.EXTRA_VOLUME_STREAM_VALUE, now)
            .putExtra(AudioManager.EXTRA_PREV_VOLUME_STREAM_VALUE, was))
    }

    companion object {
        private val policies = AtomicInteger()
        /**
         * Registration always succeeds, whatever the policy asks and without Android's permission
         * checks for capture.
         */
        @JvmStatic @Implementation fun registerAudioPolicyStatic(p: AudioPolicy): Int { p.setRegistration("policy-${policies.incrementAndGet()}"); return AudioManager.SUCCESS }
    }
}
