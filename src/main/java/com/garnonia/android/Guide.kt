/*
 * Renders the wireless-debugging setup guide in Compose. WirelessGuide places a header, an
 * optional "paired" note and a close button around WirelessSteps. WirelessSteps rebuilds an
 * ordered list of steps from core.adb and core.host on every recomposition. It picks the first
 * undone, non-optional step as the active one, folds finished steps into one summary row, and
 * draws the rest through Step, using Primary and Secondary as the two button styles. Guide.open is
 * the shared flag for showing the guide, and Guide.close clears it before calling core.changed().
 */
package com.garnonia.android

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Row-scoped button content holding the translated "Done" label with 4dp of vertical padding, so
 * it can be passed directly as a button's content lambda.
 */
val guideDoneButton: @Composable RowScope.() -> Unit = { Text(tr("Done"), modifier = Modifier.padding(vertical = 4.dp)) }

val guideEmptyOne = @Composable {}
val guideEmptyTwo = @Composable {}

/**
 * A small faint hint line with the translated "Or enter the code" text at 14sp.
 */
val enterCodeHint = @Composable {
    Text(tr("Or enter the code"), fontSize = 14.sp, color = pal.faint)
}

// Whether the guide is showing.
object Guide {
    /**
     * Held in Compose state, so any composable that reads open.value recomposes when it flips.
     */
    val open = mutableStateOf(false)

    /**
     * Clears the flag first, so whatever core.changed() triggers already sees the guide as closed.
     */
    fun close(core: Core) {
        open.value = false
        core.changed()
    }
}

/// True on Xiaomi, POCO and Redmi devices, whose Developer options need different steps.
private val xiaomi: Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
    Build.BRAND.equals("POCO", ignoreCase = true) ||
    Build.BRAND.equals("Redmi", ignoreCase = true)

/// The full-screen wireless-debugging setup: a scrollable column of at most 640dp with the
/// header, the setup steps and a button that closes the guide.
@Composable
fun WirelessGuide(core: Core, ctx: Context, v: Int) {
    val adb = core.adb
    // The name used in every message: the connected host's name, else the first known host's, else
    // the translated fallback "your computer".
    val name = core.host?.name ?: core.hosts().firstOrNull()?.name ?: tr("your computer")
    Box(Modifier.fillMaxSize().background(pal.content).safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 640.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Tile(Ico.display, listOf(Color(0xFF5AC8FAL), Color(0xFF0A84FFL)), 44)
                Column(Modifier.padding(start = 14.dp)) {
                    Text(tr("Wireless debugging"), color = pal.text,
                        fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // The {name} placeholder in the template is filled from the "name" pair passed
                    // after it.
                    Text(tr("A one-time setup so {name} can show this screen and control it with a mouse and keyboard",
                        "name" to name), color = pal.muted, fontSize = 13.5.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            // This note is shown in addition to the steps, not instead of them; WirelessSteps then
            // folds the pair step into its done summary.
            if (adb.paired) Note(tr("Done. {name} is paired with this device’s wireless debugging.", "name" to name), "info")
            // An empty title is passed in, and WirelessSteps hands it on unchanged to MacCard.
            WirelessSteps(core, ctx, "")
            Spacer(Modifier.height(8.dp))
            // Closing goes through Guide.close, so core.changed() runs together with hiding the
            // guide.
            Button(onClick = { Guide.close(core) }, Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = pal.accent, contentColor = Color.White)) {
                Text(tr("Done"))
            }
        }
    }
}

/**
 * Builds the step list from core.adb and the host state and draws it inside one MacCard. Below the
 * steps come a bridge status line, a manual pairing-code row and the foot content, each only when
 * its own condition holds.
 */
@Composable
private fun WirelessSteps(core: Core, context: Context, title: String, foot: @Composable () -> Unit = {}) {
    // read so the steps are rebuilt whenever the core reports a change
    core.version.collectAsState().value
    val adb = core.adb
    val name = core.host?.name ?: core.hosts().firstOrNull()?.name ?: tr("your computer")
    // True only while core has a current host. It decides both the first step's done flag and
    // whether the code entry row appears.
    val connected = core.host != null

    // Local description of one step. short is the label used in the done summary and defaults to
    // the full title; action is the composable button drawn under the step.
    class Step(val title: String, val hint: String, val done: Boolean,
               val optional: Boolean = false, val short: String = title,
               val action: @Composable () -> Unit = {})

    // On Xiaomi devices input from the computer also needs "USB debugging (Security settings)";
    // that step counts as done once paired with input no longer blocked.
    val steps = buildList {
        // Connect step: its button connects to the first known host, and no button is drawn when
        // core.hosts() is empty.
        add(Step(tr("Connect to {name}", "name" to name),
            tr("Open GarnoNia on {name}, then tap Connect on Overview.", "name" to name),
            connected, short = tr("Connect")) {
            core.hosts().firstOrNull()?.let { Secondary(tr("Connect")) { core.connect(it) } }
        })
        // Only the hint differs on Xiaomi-family devices. The button opens the system device-info
        // screen, and FLAG_ACTIVITY_NEW_TASK lets that start work from a context that is not an
        // Activity.
        add(Step(tr("Turn on Developer options"),
            if (xiaomi) tr("About phone › tap “OS version” 7 times.")
            else tr("About phone › tap “Build number” 7 times."),
            adb.devOptions, short = tr("Developer options")) {
            Secondary(tr("Open")) { context.startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        })
        // Added only on Xiaomi-family devices, so every later step number is one higher there.
        // When adb.inputBlocked is true the step is neither done nor optional, so it can become
        // the active step; otherwise it stays optional and never does.
        if (xiaomi) add(Step(
            tr("Xiaomi: “USB debugging (Security settings)”"),
            tr("Turn on Developer options › USB debugging (Security settings) to allow touch, mouse and keyboard input from {name}. A Mi account is required.", "name" to name),
            adb.paired && !adb.inputBlocked,
            optional = !adb.inputBlocked) {
            Secondary(tr("Open")) { adb.openSettings() }
        })
        // Done follows adb.wifiDebugging, and the button calls adb.turnOn().
        add(Step(tr("Turn on USB and Wireless debugging"),
            tr("In Developer options, turn on USB debugging and Wireless debugging."),
            adb.wifiDebugging, short = tr("USB and Wireless debugging")) {
            Secondary(tr("Open")) { adb.turnOn() }
        })
        // The hint switches to a progress text while adb.pairing is true. The button calls
        // adb.askForCode() before adb.openSettings().
        add(Step(tr("Pair with {name}", "name" to name),
            if (adb.pairing) tr("Pairing…")
            else tr("Tap “Pair device with pairing code”, then enter the code in GarnoNia’s notification."),
            adb.paired, short = tr("Pair")) {
            Primary(tr("Pair")) { adb.askForCode(); adb.openSettings() }
        })
    }
    // The step to act on now = the first not-done step that isn't optional. Finished steps are
    // collapsed into a single "✓ …" summary; the others are listed, only the active one with
    // its hint, and only the active and the optional ones with their button.
    val activeIdx = steps.indexOfFirst { !it.done && !it.optional }

    MacCard(title) {
        // summary of the completed steps
        val done = steps.filter { it.done }
        if (done.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(22.dp).clip(CircleShape).background(pal.good),
                    contentAlignment = Alignment.Center) {
                    Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // Example: with the first two steps done, the summary reads "Connect · Developer
                // options".
                Text(done.joinToString(" · ") { it.short }, Modifier.padding(start = 10.dp),
                    color = pal.muted, fontSize = 13.sp)
            }
        }
        // Starts true only when no summary row was drawn, so the first listed step skips its
        // divider. It becomes false after any listed step.
        var first = done.isEmpty()
        steps.forEachIndexed { i, step ->
            if (step.done) return@forEachIndexed
            // Numbers come from each step's position in the full list, so listed steps keep their
            // numbers when earlier ones fold into the summary; with steps 1 and 2 done, the list
            // starts at 3.
            Step(i + 1, step.title, if (i == activeIdx) step.hint else "", step.done,
                first = first, optional = step.optional, compact = i != activeIdx) {
                // This wrapper decides which buttons appear. Done steps are skipped above, so they
                // never reach it.
                if (i == activeIdx || step.optional) step.action()
            }
            first = false
        }
        // Shown only while unpaired, when the message is non-empty and adb.bridge is not "ready";
        // the text is cut to two lines.
        if (!adb.paired && adb.bridgeMessage.isNotEmpty() && adb.bridge != "ready") {
            Text(adb.bridgeMessage, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                color = pal.muted, fontSize = 12.sp, maxLines = 2)
        }
        if (!adb.paired && connected) {
            // Kept with remember, so the typed code survives recomposition but is dropped when
            // this row leaves composition, for example once pairing succeeds or the host goes
            // away.
            var code by remember { mutableStateOf("") }
            Box(Modifier.fillMaxWidth().height(1.dp).background(pal.line))
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Input is filtered to digits and cut to six characters, so typing "12a3456789"
                // leaves "123456".
                OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f),
                    textStyle = TextStyle(color = pal.text, fontSize = 16.sp, letterSpacing = 3.sp),
                    placeholder = { Text(tr("device pairing code"), color = pal.muted, fontSize = 13.sp) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
                    shape = RoundedCornerShape(8.dp))
                // Calls adb.askForCode() and then sends the code as typed, including an empty or
                // short one.
                Primary(tr("Pair")) { adb.askForCode(); adb.sendPairCode(code) }
            }
        }
        // Drawn last inside the card, below the code row.
        foot()
    }
}

/// A setup step with a numbered circle; the first step gets no divider above it, every later
/// one a hairline. [done] swaps the number for a check. [optional] dims the circle. [compact]
/// = not the step to act on now: smaller, with a muted title unless the step is optional.
@Composable
private fun Step(n: Int, title: String, hint: String, done: Boolean,
                 first: Boolean = false, optional: Boolean = false, compact: Boolean = false,
                 action: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (!first) Box(Modifier.padding(start = 50.dp).fillMaxWidth().height(1.dp).background(pal.line))
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (compact) 6.dp else 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The fill checks done first. pal.accentSoft is used only for a required, non-compact
            // step; compact or optional steps fall back to pal.trackOff.
            Box(Modifier.size(if (compact) 22.dp else 26.dp).clip(CircleShape)
                .background(when { done -> pal.good; !optional && !compact -> pal.accentSoft; else -> pal.trackOff }),
                contentAlignment = Alignment.Center) {
                Text(if (done) "✓" else "$n",
                    color = if (done) Color.White else if (compact) pal.muted else pal.accent,
                    fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f).padding(start = 12.dp, end = 10.dp)) {
                Text(title, color = if (compact && !optional) pal.muted else pal.text,
                    fontSize = if (compact) 13.5.sp else 15.sp)
                if (hint.isNotEmpty()) Text(hint, color = pal.muted, fontSize = 12.5.sp)
            }
        }
        // The action is composed below the text row, and only for steps that are not done.
        if (!done) action()
    }
}

/**
 * Filled button in pal.accent with white text, used for the pairing actions.
 */
@Composable
private fun Primary(label: String, onClick: () -> Unit) {
    Button(onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = pal.accent, contentColor = Color.White)) {
        Text(label)
    }
}

/**
 * Outlined button style used for the connect and settings actions.
 */
@Composable
private fun Secondary(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick,
        shape = RoundedCornerShape(8.dp)) {
        Text(label, color = pal.text)
    }
}
