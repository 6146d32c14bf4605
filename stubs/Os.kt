// The system's side of the start command's host (stubs/Phone.kt), what Android does around the app and
// Robolectric leaves to the test: it builds the activities and services the app starts, with the intents
// they were started with; hands the document, folder or camera picker's answer and the screen capture
// consent back to the activity that asked; presses notifications and their buttons; binds NotifListener
// while the app has notification access and delivers other apps' notifications to it (the apps installed,
// with a label and a launcher activity); binds InputService while it is on in the Accessibility settings;
// turns the display, sends broadcasts, calls the web pages' bridge, takes the user Home; saves screenshots
// into MediaStore; answers the package installer; brings other apps to the front and removes the app's task;
// and prints the toasts and notifications the app shows, and what it posts into its web pages (Page).
package com.garnonia.stub

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.ValueCallback
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.NotificationManagerCompat
import com.garnonia.android.InputService
import com.garnonia.android.MainActivity
import com.garnonia.android.NotifListener
import java.io.File
import java.util.function.Consumer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

class Os(private val app: Application) {
    /** Live activities, the newest (on top) last. */
    val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var starts = 0
    private var picker: Pair<Activity, Intent>? = null
    private var consent: Pair<Activity, Intent>? = null
    private var listener: ServiceController<NotifListener>? = null
    private var input: ServiceController<InputService>? = null
    private var actions = 0
    var away: ActivityController<out Activity>? = null   // the activity in front when the user left the app
        private set
    private val others = mutableMapOf<String, StatusBarNotification>()   // other apps' notifications, by "PKG ID"
    private var toasts = 0
    private var shown = mapOf<String, String>()                          // the app's notifications as last printed
    private val committed = mutableSetOf<Int>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val installer get() = app.packageManager.packageInstaller

    val top: Activity? get() = activities.lastOrNull()?.get()

    init { APPS.forEach { (pkg, label) -> install(pkg, label) } }

    /** Builds what the app started or stopped since the last look, then prints what it showed. */
    fun settle() {
        while (true) {
            // A start that throws is printed and skipped, and the loop goes on. On a phone, an
            // uncaught exception on the main thread ends the app's process.
            shadowOf(app).nextStartedActivity?.let { runCatching { activity(it) }.onFailure { e -> println("can't open $it: ${e.message}") }; continue }
            shadowOf(app).nextStartedService?.let { runCatching { service(it) }.onFailure { e -> println("can't start $it: ${e.message}") }; continue }
            shadowOf(app).nextStoppedService?.let { services.remove(it.component?.className)?.let(::destroy); continue }
            break
        }
        activities.filter { it.get().isFinishing }.forEach { runCatching { it.pause().stop().destroy() }; activities.remove(it) }
        bindListener()
        bindInput()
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
        // Activities outside the app are never built here. Pickers, the camera, consent and
        // settings screens only print, then wait for pick, allow, deny or back.
        if (info == null || info.packageName != app.packageName) {
            println("opened outside the app: $i")
            when (i.action) {
                Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT -> println("document picker open: pick PATH… | pick cancel")
                Intent.ACTION_OPEN_DOCUMENT_TREE -> println("folder picker open, on the phone's storage: pick FOLDER | pick cancel")
                MediaStore.ACTION_IMAGE_CAPTURE -> println("camera open: pick PATH (the photo it takes) | pick cancel")
                else -> {
                    if (i.component == app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component) {
                        consent = top!! to i
                        println("system: start recording or casting with GarnoNia? (allow | deny)")
                    }
                    // A settings screen covers the app until it is answered (allow | deny) or left (back).
                    else if (i.action?.startsWith("android.settings.") == true) activities.lastOrNull()?.takeIf { away == null }?.let { away = it; it.pause().stop() }
                    return
                }
            }
            picker = top!! to i
            return
        }
        back()
        i.component = ComponentName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
        val main = activities.firstOrNull { it.get() is MainActivity }
        // A live MainActivity always takes the intent through newIntent and moves to the top,
        // whatever the intent's flags. On a phone, that depends on its launch mode and the flags.
        if (cls == MainActivity::class.java && main != null) { activities.remove(main); activities += main.newIntent(i) }
        else activities += Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true)
    }

    private fun service(i: Intent) {
        val name = i.component?.takeIf { it.packageName == app.packageName }?.className ?: return println("started outside the app: $i")
        @Suppress("UNCHECKED_CAST")
        val c = services[name]?.withIntent(i) ?: Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().also { services[name] = it }
        // One count covers every service's starts, so no two starts share an id across the app. On
        // a phone, each service counts its own starts from 1.
        c.startCommand(0, ++starts)
    }

    /** A stopped service goes, and its foreground notification with it, unless another of the app's foreground services
     *  shows one under the same id: Android leaves that one up. */
    private fun destroy(c: ServiceController<out Service>) {
        val id = shadowOf(c.get()).lastForegroundNotificationId
        val kept = nm.activeNotifications.firstOrNull { it.id == id && it.tag == null }?.notification?.takeIf {
            id != 0 && services.values.any { o -> shadowOf(o.get()).let { it.lastForegroundNotificationId == id && !it.isForegroundStopped } } }
        // Robolectric's destroy takes the foreground notification away with the service, so the
        // one another running service still shows is posted again.
        c.destroy()
        kept?.let { nm.notify(id, it) }
    }

    /** The system binds the app's notification listener while the user lets it read notifications. */
    private fun bindListener() {
        val on = app.packageName in NotificationManagerCompat.getEnabledListenerPackages(app)
        if (on && listener == null) listener = Robolectric.buildService(NotifListener::class.java).create().bind().also { it.get().onListenerConnected() }
        else if (!on) listener?.let { it.get().onListenerDisconnected(); it.unbind().destroy(); listener = null }
    }

    /** The system binds the app's accessibility service while the user has it on in the Accessibility settings; the global actions it takes show. */
    private fun bindInput() {
        val name = ComponentName(app, InputService::class.java).flattenToString()
        val on = name in Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty().split(':')
        if (on && input == null) input = Robolectric.buildService(InputService::class.java).create().bind().also {
            actions = 0
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
            println("system: GarnoNia's accessibility service is on")
        }
        else if (!on) input?.let { it.unbind().destroy(); input = null; println("system: GarnoNia's accessibility service is off") }
        val done = input?.let { shadowOf(it.get()).globalActionsPerformed } ?: return
        while (actions < done.size) done[actions++].let { println("system: " + if (it == AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN) "the screen locks" else "global action $it") }
    }

    /** Another app on the phone, installed with its [label] and a launcher activity, unless it is there. */
    private fun install(pkg: String, label: String) {
        if (runCatching { app.packageManager.getPackageInfo(pkg, 0) }.isSuccess) return
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } })
        val main = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Another app posts (or updates) its notification [id], `TITLE|TEXT`, which reaches the app's listener. */
    fun post(pkg: String, id: Int, what: String) {
        install(pkg, pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() })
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

    /** The picker's answer, or none for cancel: the files chosen (the files app's URIs), a folder of the phone's
     *  storage (its tree in the system's files app), or the camera's photo (the picture at PATH, written to its output). */
    fun pick(paths: List<String>) {
        val (a, asked) = picker ?: return println("no document picker or camera is open")
        picker = null
        val uris = paths.map(OtherFiles::uri)
        val data = Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
            if (asked.action == Intent.ACTION_OPEN_DOCUMENT_TREE) paths.firstOrNull()?.let { data = Storage.tree(it) }
            else if (uris.size == 1) data = uris[0]
            else if (uris.size > 1) clipData = ClipData("", arrayOf("*/*"), ClipData.Item(uris[0])).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        if (asked.action == MediaStore.ACTION_IMAGE_CAPTURE && paths.isNotEmpty())
            app.contentResolver.openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { o -> File(paths[0]).inputStream().use { it.copyTo(o) } }
        shadowOf(a).receiveResult(asked, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            data.takeIf { uris.isNotEmpty() && asked.action != MediaStore.ACTION_IMAGE_CAPTURE })
        data.data?.takeIf { asked.action == Intent.ACTION_OPEN_DOCUMENT_TREE }?.let { t ->
            val id = DocumentsContract.getTreeDocumentId(t)
            app.contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(t, id), null, Bundle.EMPTY, null)?.use { println("folder picked: $id, ${it.count} items") }
        }
    }

    /** `allow` / `deny`: the screen capture consent open now (allowed with the system's capture token), else Device's prompts and screens. */
    fun answer(yes: Boolean, what: String) {
        // The consent is answered only while the activity that asked is alive. Otherwise, allow
        // and deny go to Device's prompts, and the app comes back to the front.
        val (a, asked) = consent?.takeIf { what.isEmpty() && !it.first.isDestroyed } ?: return Device.answer(yes, what).also { back() }
        consent = null
        shadowOf(a).receiveResult(asked, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            if (yes) Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection(true)) }) else null)
    }

    /** Calls the web page's bridge (window.TD) in the top activity as the page's script would: `NAME ARGS…`
     *  (one text argument takes the rest of the line); what the call returns is printed. */
    fun js(arg: String) {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val web = views(top!!.window.decorView).filterIsInstance<WebView>().firstOrNull() ?: return println("no web page is open")
        val bridge = shadowOf(web).getJavascriptInterface("TD") ?: return println("the page has no bridge")
        val name = arg.substringBefore(' '); val rest = arg.substringAfter(' ', "")
        val m = bridge.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
            ?: return println("TD has no $name")
        val given = if (m.parameterCount == 1) listOf(rest) else rest.split(' ').filter { it.isNotEmpty() }
        val values = m.parameterTypes.zip(given) { t, v ->
            when (t) { Int::class.java -> v.toInt(); Double::class.java -> v.toDouble(); Boolean::class.java -> v.toBoolean(); else -> v }
        }
        m.isAccessible = true
        m.invoke(bridge, *values.toTypedArray())?.let { println("js: $it") }
    }

    /** The user leaves the app (Home): the top activity hears it first, then goes to the background, or into picture-in-picture if it entered it. */
    fun home() {
        val c = activities.lastOrNull()?.takeIf { away == null } ?: return println("the app isn't in front")
        val a = c.get()
        away = c
        c.userLeaving()
        if (!a.isInPictureInPictureMode) return run { c.pause().stop() }
        c.pause()
        a.onPictureInPictureModeChanged(true, a.resources.configuration)
        println("system: ${a.javaClass.simpleName} in picture-in-picture")
    }

    /** Another app comes to the front over the app, which goes to the background as with Home: the system's usage events record
     *  it resumed, and while the app's accessibility service is on its active window is that app's. */
    fun front(pkg: String) {
        install(pkg, pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() })
        if (away == null) home()
        resumed(pkg)
    }

    private fun resumed(pkg: String) {
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        input?.let { shadowOf(it.get()).setRootInActiveWindow(AccessibilityNodeInfo().apply { packageName = pkg }) }
    }

    /** The user swipes the app away in Recents: its task goes, with its activities, and each of its running services hears it. */
    fun swipe() {
        val root = activities.firstOrNull()?.get()?.intent ?: return println("the app has no task")
        val was = away
        away = null
        for (c in activities.reversed()) runCatching { if (c !== was) c.pause().stop(); c.destroy() }
        activities.clear()
        services.values.toList().forEach { it.get().onTaskRemoved(root) }
    }

    /** The app comes back to the front (one of its activities started, its notification pressed, a settings screen answered or left):
     *  what the user left resumes. */
    fun back(): Boolean {
        val c = away ?: return false
        away = null
        resumed(app.packageName)
        Device.left()
        val a = c.get()
        if (a.isFinishing || a.isDestroyed) return true
        // Expanded from picture-in-picture, the activity hears the mode change before it resumes, as on a phone.
        if (a.isInPictureInPictureMode) { a.onPictureInPictureModeChanged(false, a.resources.configuration); c.resume() } else c.restart().resume()
        return true
    }

    /** The display turns a quarter: the configuration's orientation and the display's rotation change, and each activity hears it. */
    fun rotate() {
        val c = app.resources.configuration
        val land = c.orientation == Configuration.ORIENTATION_PORTRAIT
        val display = app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val panel = if (land) display.mode else null   // the panel's own mode, portrait
        RuntimeEnvironment.setQualifiers("+w${c.screenHeightDp}dp-h${c.screenWidthDp}dp-" + if (land) "land" else "port")
        // Robolectric's display takes its mode from its size; a phone's panel keeps its mode as the display turns.
        ShadowDisplayManager::class.java.getDeclaredMethod("changeDisplay", Int::class.java, Consumer::class.java).apply { isAccessible = true }
            .invoke(null, Display.DEFAULT_DISPLAY, Consumer<DisplayConfig> { d -> d.rotation = if (land) Surface.ROTATION_90 else Surface.ROTATION_0
                if (panel != null) d.supportedModes = arrayOf(panel).also { d.modeId = panel.modeId } })
        for (a in activities) { val was = a.get(); a.configurationChange(app.resources.configuration); if (a.get() !== was) a.visible().windowFocusChanged(true) }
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

    /** A broadcast, to one of the app's receivers by its class name, or by action (a name with dots) to the receivers that take it;
     *  a whole number goes as an int extra. */
    fun broadcast(to: String, extras: List<String>) = app.sendBroadcast((if ('.' in to) Intent(to) else Intent().setClassName(app, "${app.packageName}.$to")).apply {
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

    companion object {
        /** The other apps on the phone from the start, by package: their labels. */
        val APPS = mapOf("com.example.chat" to "Chat", "com.example.mail" to "Mail", Player.PKG to "Music")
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

/** What the app posts into a web page, printed, since the page's script doesn't run here: `page< JSON` for a message to the
 *  page (WebHost.post), `page< SCRIPT` for any other script the app runs in it. */
@Implements(WebView::class)
class Page : ShadowWebView() {
    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        println("page< " + (Regex("""window\.tdRecv\((.*)\);$""").find(script)?.groupValues?.get(1) ?: script))
    }
}
