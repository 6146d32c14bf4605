// The system's side of the start command's host (stubs/Phone.kt), what Android does around the app and
// Robolectric leaves to the test: it builds the activities and services the app starts, with the intents
// they were started with; hands the document picker's answer back to the activity that asked; presses
// notifications and their buttons; binds NotifListener while the app has notification access and
// delivers other apps' notifications to it; saves screenshots into MediaStore; answers the package
// installer; and prints the toasts and notifications the app shows.
package com.garnonia.stub

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import com.garnonia.android.MainActivity
import com.garnonia.android.NotifListener
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

class Os(private val app: Application) {
    /** Live activities, the newest (on top) last. */
    val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var starts = 0
    private var picker: Pair<Activity, Intent>? = null
    private var listener: ServiceController<NotifListener>? = null
    private val others = mutableMapOf<String, StatusBarNotification>()   // other apps' notifications, by "PKG ID"
    private var toasts = 0
    private var shown = mapOf<String, String>()                          // the app's notifications as last printed
    private val committed = mutableSetOf<Int>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val installer get() = app.packageManager.packageInstaller

    val top: Activity? get() = activities.lastOrNull()?.get()

    /** Builds what the app started or stopped since the last look, then prints what it showed. */
    fun settle() {
        while (true) {
            shadowOf(app).nextStartedActivity?.let { runCatching { activity(it) }.onFailure { e -> println("can't open $it: ${e.message}") }; continue }
            shadowOf(app).nextStartedService?.let { runCatching { service(it) }.onFailure { e -> println("can't start $it: ${e.message}") }; continue }
            shadowOf(app).nextStoppedService?.let { services.remove(it.component?.className)?.destroy(); continue }
            break
        }
        activities.filter { it.get().isFinishing }.forEach { runCatching { it.pause().stop().destroy() }; activities.remove(it) }
        bindListener()
        val list = shadowOf(app).shownToasts
        while (toasts < list.size) println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(list[toasts++]), "text"))
        notifications(false)
        for (s in installer.allSessions) if (receiver(s.sessionId) != null && committed.add(s.sessionId))
            println("installer: session ${s.sessionId} committed (install ok | install fail MESSAGE answers it)")
    }

    /** An activity intent, as Android resolves it: within the app it is built (MainActivity gets it as a new intent). */
    private fun activity(i: Intent) {
        val pm = app.packageManager
        val info = i.component?.let { runCatching { pm.getActivityInfo(it, 0) }.getOrNull() } ?: pm.resolveActivity(i, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            println("opened outside the app: $i")
            if (i.action == Intent.ACTION_GET_CONTENT || i.action == Intent.ACTION_OPEN_DOCUMENT) {
                picker = top!! to i
                println("document picker open: pick PATH… | pick cancel")
            }
            return
        }
        i.component = ComponentName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
        val main = activities.firstOrNull { it.get() is MainActivity }
        if (cls == MainActivity::class.java && main != null) { activities.remove(main); activities += main.newIntent(i) }
        else activities += Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true)
    }

    private fun service(i: Intent) {
        val name = i.component?.takeIf { it.packageName == app.packageName }?.className ?: return println("started outside the app: $i")
        @Suppress("UNCHECKED_CAST")
        val c = services[name]?.withIntent(i) ?: Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().also { services[name] = it }
        c.startCommand(0, ++starts)
    }

    /** The system binds the app's notification listener while the user lets it read notifications. */
    private fun bindListener() {
        val on = app.packageName in NotificationManagerCompat.getEnabledListenerPackages(app)
        if (on && listener == null) listener = Robolectric.buildService(NotifListener::class.java).create().bind().also { it.get().onListenerConnected() }
        else if (!on) listener?.let { it.get().onListenerDisconnected(); it.unbind().destroy(); listener = null }
    }

    /** Another app posts (or updates) its notification [id], `TITLE|TEXT`, which reaches the app's listener. */
    fun post(pkg: String, id: Int, what: String) {
        val n = Notification.Builder(app, "other").setContentTitle(what.substringBefore('|')).setContentText(what.substringAfter('|', "")).build()
        val sbn = StatusBarNotification(pkg, pkg, id, null, Process.FIRST_APPLICATION_UID + 1, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        others["$pkg $id"] = sbn
        listener?.get()?.onNotificationPosted(sbn) ?: println("not delivered: GarnoNia has no notification access")
    }

    fun unpost(pkg: String, id: Int) { others.remove("$pkg $id")?.let { listener?.get()?.onNotificationRemoved(it); Unit } ?: println("no such notification") }

    /** Taps the app's notification titled [title], or its [button]; what that starts is built by [settle]. */
    fun press(title: String, button: String) {
        val sbn = nm.activeNotifications.firstOrNull { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.contains(title, true) == true }
            ?: return println("no notification titled $title")
        val n = sbn.notification
        val pi = if (button.isEmpty()) n.contentIntent else n.actions?.firstOrNull { it.title.contains(button, true) }?.actionIntent
        pi?.send() ?: return println("nothing to press there")
        if (button.isEmpty() && n.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(sbn.tag, sbn.id)
    }

    /** The document picker's answer: the files chosen (the files app's URIs), or none for cancel. */
    fun pick(paths: List<String>) {
        val (a, asked) = picker ?: return println("no document picker is open")
        picker = null
        val uris = paths.map(OtherFiles::uri)
        val data = Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
            if (uris.size == 1) data = uris[0]
            else if (uris.size > 1) clipData = ClipData("", arrayOf("*/*"), ClipData.Item(uris[0])).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(a).receiveResult(asked, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data.takeIf { uris.isNotEmpty() })
    }

    /** Another app shares with the app's share target (ShareActivity, or its alias): `[ALIAS] text TEXT` or `[ALIAS] files PATH…`. */
    fun share(args: List<String>) {
        val target = args[0].takeIf { it != "text" && it != "files" }
        val (kind, rest) = args.drop(if (target == null) 0 else 1).let { it[0] to it.drop(1) }
        val uris = if (kind == "files") rest.map(OtherFiles::uri) else emptyList()
        val i = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).setClassName(app, "${app.packageName}.${target ?: "ShareActivity"}")
        if (uris.isEmpty()) i.setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest.joinToString(" "))
        else {
            i.setType(if (uris.size == 1) app.contentResolver.getType(uris[0]) else "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (uris.size == 1) i.putExtra(Intent.EXTRA_STREAM, uris[0]) else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens a link, as a browser does: VIEW, BROWSABLE, to whichever activity resolves it. */
    fun view(uri: String) = app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** An explicit broadcast to one of the app's receivers; a whole number goes as an int extra. */
    fun broadcast(receiver: String, extras: List<String>) = app.sendBroadcast(Intent().setClassName(app, "${app.packageName}.$receiver").apply {
        extras.forEach { kv -> val (k, v) = kv.substringBefore('=') to kv.substringAfter('='); v.toIntOrNull()?.let { putExtra(k, it) } ?: putExtra(k, v) }
    })

    /** The system's screenshot: a new picture under Pictures/Screenshots in MediaStore, written, then no longer pending. */
    fun screenshot(path: String) {
        val f = File(path); val cr = app.contentResolver
        val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, f.name); put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/"); put(MediaStore.Images.Media.IS_PENDING, 1)
            put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        }) ?: return println("MediaStore refused it")
        cr.openOutputStream(uri)!!.use { o -> f.inputStream().use { it.copyTo(o) } }
        cr.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
    }

    /** The package installer: `allow` (Install unknown apps, in the system's settings), `ok`, or `fail MESSAGE` for the committed session. */
    fun install(answer: String) {
        if (answer == "allow") return shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val id = committed.lastOrNull { receiver(it) != null } ?: return println("no install is waiting")
        val ok = answer == "ok"
        receiver(id)!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, if (ok) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, if (ok) "INSTALL_SUCCEEDED" else answer.substringAfter(' ', "")), null, null)
        installer.abandonSession(id)
    }

    private fun receiver(id: Int) = runCatching { ReflectionHelpers.getField<IntentSender?>(Shadow.extract(installer.openSession(id)), "statusReceiver") }.getOrNull()

    /** The app's notifications: each new, changed or gone one (or all of them). */
    fun notifications(all: Boolean) {
        val now = nm.activeNotifications.associate { "${it.tag}:${it.id}" to describe(it.notification) }
        for ((k, v) in now) if (all || shown[k] != v) println("notification${if (!all && k in shown) " changed" else ""}: $v")
        for (k in shown.keys - now.keys) println("notification gone: ${shown[k]}")
        shown = now
    }

    private fun describe(n: Notification): String {
        val e = n.extras
        val max = e.getInt(Notification.EXTRA_PROGRESS_MAX)
        val progress = if (e.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) "…" else if (max > 0) "${e.getInt(Notification.EXTRA_PROGRESS) * 100 / max}%" else null
        return listOfNotNull(e.getCharSequence(Notification.EXTRA_TITLE), e.getCharSequence(Notification.EXTRA_TEXT), progress,
            n.actions?.joinToString(" ") { "[${it.title}]" }).joinToString(" · ")
    }
}

/** The system's package installer takes a committed session and answers later, through the host's `install`
 *  (Robolectric's own session answers at once, with no status in its answer). */
@Implements(PackageInstaller.Session::class)
class Installer : ShadowPackageInstaller.ShadowSession() {
    @Implementation override fun commit(statusReceiver: IntentSender) = ReflectionHelpers.setField(this, "statusReceiver", statusReceiver)
}
