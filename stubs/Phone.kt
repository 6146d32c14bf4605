// The start command's host (test scope, the host's part only): it runs the app's MainActivity under
// Robolectric with the stand-in computer (Computer.kt, its Bluetooth side Bluetooth.kt) and the stand-in
// release server (Release.kt) in the same JVM and network namespace, does the system's part (Os.kt: the
// activities and services the app starts, notifications, toasts, other apps from Apps.kt), shows the screen
// as text (the Compose semantics tree) and takes typed steps on standard input, each echoed as it is taken:
//   show | tap TEXT | hold TEXT (a long press) | type [LABEL=]TEXT | toggle LABEL (the switch after that text) | back | wait [SECONDS] | png FILE
//   copy TEXT | copyimg PATH (another app puts text or a picture on the clipboard) | screenshot PATH (a new one in MediaStore)
//   share [CopyToComputer|OpenOnComputer] text TEXT | share [ALIAS] files PATH… (another app shares with the app)
//   slide LABEL FRACTION (the slider after that text) | js NAME ARGS… (the page's script calls the app's bridge) | home (the user leaves the app)
//   view URI (a link opened) | broadcast RECEIVER|ACTION [KEY=VALUE…] | rotate (the display turns) | press TITLE[|BUTTON] (a notification or its button)
//   pick PATH… | pick cancel (the document, folder or camera picker's answer) | notifs (all of the app's notifications) | grant PERMISSION (as pm grant)
//   post PKG ID TITLE|TEXT | unpost PKG ID (another app's notification) | player TITLE|ARTIST|playing|paused (another app's player)
//   scan TEXT (the code scanner reads TEXT) | release TAG [baddigest] (the release host's latest) | install allow|ok|fail [MESSAGE]
//   sms FROM TEXT | call STATE [NUMBER] | allow | deny (the system's permission prompt, settings screen or screen capture consent)
//   allow accessibility | deny accessibility (the app's service in the Accessibility settings) | docs [PATH] (the computer's shared folder)
//   phone2 [STEP] (a second phone, Phone2.kt; the phone's own data, keys and SIM are Device.kt's)
//   pc JSON (the stand-in computer sends it) | pc drop (it ends the session at once, no bye) | pc invite (its invite datagram)
//   pc net on|off (the computer answers discovery, or is reached only over Bluetooth)
//   computer2 (a second stand-in computer, its own id, name, certificate and port) | pc2 JSON|drop|invite (the same, from it)
//   ble on|off (the computer's Bluetooth radio, Bluetooth.kt; the host's own is on) | ble open (the computer opens the phone's server)
//   tailnet on|off (the phone's Tailscale interface, Net.kt; its Wi-Fi Direct radio is Net.kt's too)
//   tap X,Y (a point in dp, as png shows it) | front PKG (another app comes to the front) | swipe (the user swipes the app away)
//   tilt X Y Z [SECONDS] (the phone turns, its gyroscope reads it) | wallpaper PATH (the phone's wallpaper is set) | quit
// With -Dphone.data=DIR the app starts from the data (files, shared prefs, databases, keystore) in DIR, and its own go back to DIR as the run ends.
package com.garnonia.stub

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.garnonia.android.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen, as tall as a common one; as wide as Robolectric's own (320 dp), since in a wider window a dialog with a
// text field (the settings search, the Deck's tile editor) lays itself out without end (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-420dpi", shadows = [Scanner::class, Installer::class, Gatt::class, GattServer::class, Telecom::class,
    Audio::class, HidDevice::class, P2p::class, Page::class, Wallpaper::class])
class Phone {
    @get:Rule val ui = createEmptyComposeRule()

    /** Runs the main looper for [ms] of real time, its clock kept with it. */
    private fun run(ms: Long) { repeat((ms / 50).toInt().coerceAtLeast(1)) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }

    private fun clipboard() = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!

    private fun show() {
        fun walk(n: SemanticsNode, pad: String) {
            val c = n.config
            val text = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" · ")
            val kind = listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.let { "field: $it" },
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { "switch $it" },
                c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "slider %.2f".format(it.current) }?.takeIf { SemanticsActions.SetProgress in c },
                "button".takeIf { SemanticsActions.OnClick in c }).joinToString(", ")
            val line = listOf(text, if (kind.isEmpty()) "" else "[$kind]").filter { it.isNotEmpty() }.joinToString(" ")
            if (line.isNotEmpty()) println(pad + line)
            n.children.forEach { walk(it, if (line.isEmpty()) pad else "$pad  ") }
        }
        println("--- screen")
        ui.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, "") }
        println("--- clipboard: ${clipboard().primaryClip?.getItemAt(0)?.text ?: ""}")
    }

    /** Taps the switch that follows the text [label] on the screen (a SwitchRow's switch has no text of its own). */
    private fun toggle(label: String) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        val nodes = ui.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::all)
        val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(label, true) } }
        val switch = nodes.drop(at + 1).firstOrNull { at >= 0 && SemanticsProperties.ToggleableState in it.config } ?: error("no switch after $label")
        ui.onNode(SemanticsMatcher("switch ${switch.id}") { it.id == switch.id }).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Drags the slider that follows the text [label] to [fraction] of its range, as a finger would (Compose's SetProgress). */
    private fun slide(label: String, fraction: Float) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        val nodes = ui.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::all)
        val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(label, true) } }
        val s = nodes.drop(at + 1).firstOrNull { at >= 0 && SemanticsActions.SetProgress in it.config } ?: error("no slider after $label")
        val r = s.config[SemanticsProperties.ProgressBarRangeInfo].range
        ui.onNode(SemanticsMatcher("slider ${s.id}") { it.id == s.id }).apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.SetProgress) { it(r.start + fraction.coerceIn(0f, 1f) * (r.endInclusive - r.start)) }
    }

    /** The screen's root as `png` and `tap X,Y` take it: the Compose root in the top activity's window (else the first). */
    private fun root(top: Activity?): SemanticsNodeInteraction {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val id = top?.window?.decorView?.let(::views)?.firstNotNullOfOrNull { it as? ViewRootForTest }?.semanticsOwner?.rootSemanticsNode?.id
            ?: return ui.onAllNodes(isRoot()).onFirst()
        return ui.onNode(isRoot() and SemanticsMatcher("the top activity's root") { it.id == id })
    }

    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        System.getProperty("phone.data").orEmpty().ifEmpty { null }?.let { Device.keep(app, File(it)) }   // before anything reads the app's data
        // Stand-ins and the system's parts, all in place before the app starts.
        val release = Release(File("target/resources.ap_")).start().apply { trust() }
        val pc = Computer(out = { if ("\"t\":\"ping\"" !in it) println("computer< $it") }).start()   // the pings every second left out
        var pc2: Computer? = null
        val ble = BleComputer(app, pc)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)   // the host's radio is on
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)   // and it has Wi-Fi Direct (Net.kt)
        HidDevice.install(app)
        ShadowEnvironment.addExternalDir("sdcard")
        Robolectric.buildContentProvider(OtherFiles::class.java).create(OtherFiles.AUTHORITY)
        Device.install(app)
        app.contentResolver.acquireContentProviderClient("${app.packageName}.mlkitinitprovider")?.close()   // ML Kit starts with the app, as on a phone
        val os = Os(app)
        val player by lazy { Player(app) { println(it) } }
        val steps = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { steps.put(it) }; steps.put("quit") }
        // Robolectric's setup() takes the activity through create, start, resume and visible all
        // at once, where a phone spreads them over frames; the half second after it lets the first
        // posts run before the screen is shown.
        os.activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        run(500); os.settle(); show()
        // Robolectric's ShadowProcess only records a killProcess of the app's own pid, where a
        // phone would end the process there; the loop checks that record each turn, so a run stops
        // once the app has ended itself.
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()).also { if (it) println("the app ended its process") }) {
            // Robolectric's main looper, unlike a phone's, runs only when it is told to. With no
            // step waiting it is advanced 50 ms at a time (real time and its clock together), so
            // the app's timers and posted work go on between steps.
            val line = steps.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: run { run(50); os.settle(); continue }
            println("> $line")
            val (step, arg) = line.substringBefore(' ') to line.substringAfter(' ', "")
            val args = arg.split(' ').filter { it.isNotEmpty() }
            try {
                when (step) {
                    "show" -> if (os.away == null && os.top != null) show() else println("--- the app isn't in front" + if (os.away != null) " (back returns to it)" else "")
                    "tap" -> if (Regex("[\\d.]+,[\\d.]+").matches(arg)) root(os.top).performTouchInput {
                        click(Offset(arg.substringBefore(',').toFloat().dp.toPx(), arg.substringAfter(',').toFloat().dp.toPx())) }
                    else (ui.onAllNodes(((hasText(arg, ignoreCase = true) or hasContentDescription(arg, ignoreCase = true)) and hasClickAction())).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                        ?: ui.onAllNodes((hasText(arg, true, true) or hasContentDescription(arg, true, true)) and hasClickAction()))
                        .onFirst().apply { runCatching { performScrollTo() } }.performClick()
                    "hold" -> ui.onAllNodes((hasText(arg, ignoreCase = true) or hasContentDescription(arg, ignoreCase = true)) and hasClickAction())
                        .onFirst().apply { runCatching { performScrollTo() } }.performTouchInput { longClick() }
                    "type" -> (if ('=' in arg) hasText(arg.substringBefore('='), true, true) else null).let { label ->
                        ui.onAllNodes(label?.let { it and hasSetTextAction() } ?: hasSetTextAction()).onFirst()
                            .performTextReplacement(arg.substringAfter('='))
                    }
                    "toggle" -> toggle(arg)
                    "slide" -> slide(arg.substringBeforeLast(' '), arg.substringAfterLast(' ').toFloat())
                    "js" -> os.js(arg)
                    "home" -> os.home()
                    "back" -> if (!os.back()) os.top?.onBackPressed()   // from a settings screen, back to the app
                    "wait" -> run(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "png" -> File(arg.ifEmpty { "screen.png" }).outputStream().use {
                        root(os.top).captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    "copy" -> clipboard().setPrimaryClip(ClipData.newPlainText("", arg))
                    "copyimg" -> clipboard().setPrimaryClip(ClipData.newUri(app.contentResolver, "image", OtherFiles.uri(arg)))
                    "screenshot" -> os.screenshot(arg)
                    "share" -> os.share(args)
                    "view" -> os.view(arg)
                    "broadcast" -> os.broadcast(args[0], args.drop(1))
                    "rotate" -> os.rotate()
                    "grant" -> shadowOf(app).grantPermissions(*args.toTypedArray())
                    "press" -> os.press(arg.substringBefore('|'), arg.substringAfter('|', ""))
                    "pick" -> os.pick(if (arg == "cancel") emptyList() else args)
                    "notifs" -> os.notifications(true)
                    "post" -> os.post(args[0], args[1].toInt(), arg.substringAfter(' ').substringAfter(' '))
                    "unpost" -> os.unpost(args[0], args[1].toInt())
                    "player" -> arg.split('|').let { player.set(it[0], it.getOrElse(1) { "" }, it.getOrNull(2) != "paused") }
                    "scan" -> if (!Scanner.answer(arg)) println("no scan is open")
                    "release" -> { release.tag = args[0]; release.badDigest = args.getOrNull(1) == "baddigest" }
                    "install" -> os.install(arg)
                    "pc", "pc2" -> (if (step == "pc") pc else pc2 ?: error("no second computer: computer2 starts it")).let { c ->
                        when (arg) { "drop" -> c.drop(); "invite" -> c.announce("invite"); "net on", "net off" -> c.net = arg == "net on"; else -> c.send(arg) }
                    }
                    "computer2" -> if (pc2 == null) pc2 = Computer(47810, name = "Second stand-in computer", out = { if ("\"t\":\"ping\"" !in it) println("computer2< $it") }).start()
                    "ble" -> if (arg == "open") ble.open() else ble.radio(arg == "on")
                    "tailnet" -> Tailscale.on(arg == "on")
                    "sms" -> Device.sms(arg)
                    "call" -> Device.call(arg)
                    "allow", "deny" -> os.answer(step == "allow", arg)
                    "docs" -> Device.docs(arg)
                    "phone2" -> SecondPhone.step(arg)
                    "front" -> os.front(arg)
                    "swipe" -> os.swipe()
                    "tilt" -> Device.tilt(args.map(String::toDouble)) { ms -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
                    "wallpaper" -> Device.wallpaper(arg)
                    "quit" -> break
                    "" -> {}
                    else -> println("steps: show | tap TEXT | hold TEXT | type [LABEL=]TEXT | toggle LABEL | slide LABEL FRACTION | js NAME ARGS… | home | back | " +
                        "wait [S] | png FILE | copy TEXT | copyimg PATH | screenshot PATH | share [ALIAS] text TEXT | share [ALIAS] files PATH… | view URI | " +
                        "broadcast RECEIVER|ACTION [K=V…] | rotate | press TITLE[|BUTTON] | pick PATH… | pick cancel | notifs | post PKG ID TITLE|TEXT | unpost PKG ID | " +
                        "player TITLE|ARTIST|playing|paused | scan TEXT | release TAG [baddigest] | install allow|ok|fail [MESSAGE] | grant PERMISSION | " +
                        "sms FROM TEXT | call STATE [NUMBER] | allow [accessibility] | deny [accessibility] | docs [PATH] | phone2 [STEP] | pc JSON|drop|invite | pc net on|off | " +
                        "computer2 | pc2 JSON|drop|invite | ble on|off | ble open | tailnet on|off | tap X,Y | front PKG | swipe | tilt X Y Z [S] | wallpaper PATH | quit")
                }
                run(100); os.settle()
            } catch (e: Throwable) { println("can't: ${e.message?.lineSequence()?.firstOrNull()}") }
        }
        ble.radio(false); pc.stop(); pc2?.stop(); release.stop()
    }
}

/** Runs [Phone] outside a test run: `mvn -B -q test-compile exec:exec@phone`. */
fun main() { exitProcess(if (JUnitCore.runClasses(Phone::class.java).also { r -> r.failures.forEach { println(it.trace.take(3000)) } }.wasSuccessful()) 0 else 1) }
