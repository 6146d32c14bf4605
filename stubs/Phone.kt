// The start command's host (test scope, the host's part only): it runs the app's MainActivity under
// Robolectric with the stand-in computer in the same JVM and network namespace, shows the screen as
// text (the Compose semantics tree) and takes typed steps on standard input:
//   show | tap TEXT | type [LABEL=]TEXT | copy TEXT (onto the phone's clipboard, as another app would) | back |
//   wait [SECONDS] | png FILE | pc JSON (the stand-in computer sends it) | quit
package com.garnonia.stub

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
                "button".takeIf { SemanticsActions.OnClick in c }).joinToString(", ")
            val line = listOf(text, if (kind.isEmpty()) "" else "[$kind]").filter { it.isNotEmpty() }.joinToString(" ")
            if (line.isNotEmpty()) println(pad + line)
            n.children.forEach { walk(it, if (line.isEmpty()) pad else "$pad  ") }
        }
        println("--- screen")
        ui.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, "") }
        println("--- clipboard: ${clipboard().primaryClip?.getItemAt(0)?.text ?: ""}")
    }

    @Test fun run() {
        val pc = Computer(out = { if ("\"t\":\"ping\"" !in it) println("computer< $it") }).start()   // the pings every second left out
        ShadowEnvironment.addExternalDir("sdcard")
        Device.install(ApplicationProvider.getApplicationContext())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val steps = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { steps.put(it) }; steps.put("quit") }
        run(500); show()
        while (true) {
            val line = steps.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: run { run(50); continue }
            val (step, arg) = line.substringBefore(' ') to line.substringAfter(' ', "")
            try {
                when (step) {
                    "show" -> show()
                    "tap" -> (ui.onAllNodes(((hasText(arg, ignoreCase = true) or hasContentDescription(arg, ignoreCase = true)) and hasClickAction())).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                        ?: ui.onAllNodes((hasText(arg, true, true) or hasContentDescription(arg, true, true)) and hasClickAction()))
                        .onFirst().apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> (if ('=' in arg) hasText(arg.substringBefore('='), true, true) else null).let { label ->
                        ui.onAllNodes(label?.let { it and hasSetTextAction() } ?: hasSetTextAction()).onFirst()
                            .performTextReplacement(arg.substringAfter('='))
                    }
                    "back" -> (main.get() as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                    "wait" -> run(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "png" -> File(arg.ifEmpty { "screen.png" }).outputStream().use {
                        ui.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    "copy" -> clipboard().setPrimaryClip(ClipData.newPlainText("", arg))
                    "pc" -> pc.send(arg)
                    "sms" -> Device.sms(arg)
                    "call" -> Device.call(arg)
                    "allow", "deny" -> Device.answer(step == "allow")
                    "docs" -> Device.docs(arg)
                    "phone2" -> SecondPhone.step(arg)
                    "quit" -> break
                    "" -> {}
                    else -> println("steps: show | tap TEXT | type [LABEL=]TEXT | copy TEXT | back | wait [S] | png FILE | pc JSON | quit")
                }
                run(100)
            } catch (e: Throwable) { println("can't: ${e.message?.lineSequence()?.firstOrNull()}") }
        }
        pc.stop()
    }
}

/** Runs [Phone] outside a test run: `mvn -B -q test-compile exec:exec@phone`. */
fun main() { exitProcess(if (JUnitCore.runClasses(Phone::class.java).wasSuccessful()) 0 else 1) }
