/*
 * Compose settings cards for per-app choices: which apps forward notifications (block-list or
 * allow-list mode), which apps count as banking apps, and which buttons appear on the app's own
 * notification. Each card reads its state from Core (notifs, bank, appList, store) during
 * composition and writes changes back through Core's setters. Two of the cards also read
 * core.version so they recompose after such writes. The app lists are filtered by a trimmed search
 * string, sorted with a priority group first, and capped near FIRST rows. AppRow loads each
 * launcher icon on Dispatchers.IO.
 */
package com.garnonia.android

import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Per-app selection cards: which apps send notifications, and which are banking apps.
 * Each app shows its launcher icon, loaded off the UI thread.
 */

private const val FIRST = 40 // apps rendered before "show all"

/** A selectable app row: icon, label, optional hint, and a trailing switch. */
@Composable
private fun AppRow(
    core: Core, pkg: String, label: String, hint: String, on: Boolean,
    first: Boolean, onChange: (Boolean) -> Unit,
) {
    Column {
        // A hairline divider is drawn above every row except the first, so a list of rows gets
        // separators without a stray line at its top.
        if (!first) Box(Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(0.5.dp).background(pal.line))
        // Starts as null and reruns loadIcon when pkg changes, so a recycled row never keeps
        // another app's icon; the work runs on the IO dispatcher, off the main thread.
        val icon by produceState<Bitmap?>(null, pkg) {
            value = withContext(Dispatchers.IO) { loadIcon(core, pkg) }
        }
        // Tapping anywhere on the row sends the inverted state, so it acts the same as flipping
        // the switch.
        Row(
            Modifier.fillMaxWidth().clickable { onChange(!on) }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 34dp chip keeps the label in place whether or not the icon has loaded;
            // until then only the chip background shows.
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).background(pal.chip)) {
                icon?.let { Image(it.asImageBitmap(), null, Modifier.size(34.dp)) }
            }
            // weight(1f) gives the text column all width left after the icon and switch, so long
            // labels are cut with an ellipsis instead of pushing the switch off screen.
            Column(Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
                Text(label, fontSize = 15.sp, color = pal.text,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (hint.isNotEmpty()) Text(hint, fontSize = 12.sp, color = pal.muted, maxLines = 1)
            }
            MacSwitch(on, onChange)
        }
    }
}

/**
 * A controlled field: the caller owns the query state and receives every edit through onQuery;
 * RoundedCornerShape(50) rounds the ends fully into a pill.
 */
@Composable
private fun Search(query: String, onQuery: (String) -> Unit) {
    OutlinedTextField(
        value = query, onValueChange = onQuery, singleLine = true,
        placeholder = { Text(tr("Search apps")) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        shape = RoundedCornerShape(50),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = pal.text, unfocusedTextColor = pal.text,
            focusedBorderColor = pal.accent, unfocusedBorderColor = pal.line),
    )
}

/** A segmented choice between keyed labels; the selected segment is filled with the accent. */
@Composable
private fun Choice(items: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    // Each segment takes weight 1f, so all segments share the width equally whatever their label
    // length.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(50)).background(pal.chip).padding(4.dp),
        verticalAlignment = Alignment.Top) {
        // The key, not the label, is compared and reported, so translated labels don't affect
        // which segment is selected.
        for ((key, label) in items) {
            val sel = key == selected
            Box(Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(50))
                    .background(if (sel) pal.accent else Color.Transparent)
                    .clickable { onPick(key) },
                contentAlignment = Alignment.Center) {
                Text(label, fontSize = 14.sp,
                    color = if (sel) Color.White else pal.muted,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium)
            }
        }
    }
}

/**
 * The Apps card: chooses which apps send notifications to the device [name], either as a
 * block list or as an allow list.
 */
@Composable
fun NotifAppsCard(core: Core, name: String) {
    // Reading .value subscribes this composable to the version flow.
    core.version.collectAsState().value // recompose whenever the core changes
    val notifs = core.notifs
    var search by rememberSaveable { mutableStateOf("") }
    var showAll by rememberSaveable { mutableStateOf(false) }
    // This set drives both the sort order and the "Has sent notifications" hint.
    val prefs = core.store.prefsSet("notifs.apps") // apps that have sent notifications

    val all = core.appList.get()
    val needle = search.trim()
    // A blank needle keeps every app. The sort puts packages in prefs first (false sorts before
    // true), then orders by lowercase label; e.g. "beta" in prefs and "alpha" not in it gives
    // beta, alpha.
    val apps = all.filter { app ->
        needle.isBlank() ||
            app.label.contains(needle, ignoreCase = true) ||
            app.pkg.contains(needle, ignoreCase = true)
    }.sortedWith(compareBy({ app -> !prefs.contains(app.pkg) }, { app -> app.label.lowercase() }))

    // The count covers the filtered list, so during a search "{on} of {count}" describes only the
    // matching apps.
    val onCount = apps.count { app -> notifs.sends(app.pkg) }
    val allowFrom = notifs.allowMode

    // The cap is lifted by searching or by the "Show all" row; e.g. 100 apps and no search show 40
    // rows plus "Show all 100 apps".
    val shown = if (showAll || needle.isNotBlank()) apps else apps.take(FIRST)

    MacCard(tr("Apps"), action = {
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // All and None act on the whole filtered list, including rows hidden by the cap, but
            // not on apps excluded by the search.
            TextButton(onClick = { notifs.setAll(apps.map { app -> app.pkg }, true) }) {
                Text(tr("All"), color = pal.accent, fontSize = 13.sp, maxLines = 1, softWrap = false)
            }
            TextButton(onClick = { notifs.setAll(apps.map { app -> app.pkg }, false) }) {
                Text(tr("None"), color = pal.accent, fontSize = 13.sp, maxLines = 1, softWrap = false)
            }
        }
    }) {
        // The string keys map onto the boolean allowMode: "allow" sets it true, any other key
        // false.
        Choice(
            items = listOf("block" to tr("Block list"), "allow" to tr("Allow list")),
            selected = if (allowFrom) "allow" else "block",
            onPick = { notifs.allowMode = it == "allow" },
        )
        val blurb = if (allowFrom)
            tr("Only the apps switched on send notifications to {name}. New apps stay off.", "name" to name)
        else
            tr("Every app sends notifications to {name} except the ones switched off. New apps are on.", "name" to name)
        Text(blurb, fontSize = 12.5.sp, color = pal.muted,
            modifier = Modifier.padding(horizontal = 20.dp))

        Search(search) { search = it }
        // An empty app list is treated as still loading; otherwise an empty result means the
        // search matched nothing.
        if (all.isEmpty()) MacRow(tr("Loading apps…"), null, true)
        else if (apps.isEmpty()) MacRow(tr("No apps match “{q}”", "q" to needle), null, true)
        else Text(tr("{on} of {count} send", "on" to onCount, "count" to apps.size),
            fontSize = 12.sp, color = pal.muted,
            modifier = Modifier.padding(start = 20.dp, bottom = 4.dp))

        shown.forEachIndexed { i, app ->
            AppRow(core, app.pkg, app.label,
                hint = if (prefs.contains(app.pkg)) tr("Has sent notifications") else "",
                on = notifs.sends(app.pkg), first = i == 0,
                onChange = { notifs.setSends(app.pkg, it) })
        }
        // Only shown while the cap hides rows; once showAll is true, shown equals apps.
        if (shown.size < apps.size)
            MacRow(tr("Show all {count} apps", "count" to apps.size), onClick = { showAll = true })
    }
}

/** The Banking apps card: closes GarnoNia when one of the chosen banking apps opens. */
@Composable
fun BankCard(core: Core, v: Int) {
    val ctx = LocalContext.current
    val bank = core.bank
    var choosing by rememberSaveable { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }

    // Re-resolve the bank list whenever the app list or the picker's sets change, so a row
    // being ticked on lands in the summary immediately.
    val allApps = core.appList.get()
    val addSet = core.store.prefsSet("bank.add")
    val skipSet = core.store.prefsSet("bank.skip")
    // banks() is re-evaluated only when one of the three keys differs by equality from the
    // previous composition.
    val banks = remember(allApps, addSet, skipSet) { bank.banks() }

    MacCard(tr("Banking apps")) {
        SwitchRow(tr("Close GarnoNia for banking apps"),
            if (bank.devOff) tr("When a banking app opens, GarnoNia turns off USB and wireless debugging, Developer options and its Accessibility service, then closes")
            else tr("When a banking app opens, GarnoNia turns off USB and wireless debugging and its Accessibility service, then closes"),
            bank.on, true) { bank.on = it }

        // The remaining settings and the picker appear only while the feature is switched on.
        if (bank.on) {
            SwitchRow(tr("Turn off Developer options"), tr("Checked by most banking apps"),
                on = bank.devOff) { bank.devOff = it }
            SwitchRow(tr("Restore when GarnoNia opens"),
                tr("Turns these settings back on the next time GarnoNia opens"),
                on = bank.restoreOn) { bank.setRestore(it) }

            // Shown only when core.adb.canEnable is false.
            if (!core.adb.canEnable)
                MacRow(tr("Wireless debugging required"),
                    tr("Without it, GarnoNia closes but can’t turn debugging off"),
                    trailing = { wirelessDebugTrailing() })

            // Offered while bank.how is empty. runCatching drops any failure to open the settings
            // screen, and NEW_TASK lets the Intent start from this context.
            if (bank.how.isEmpty()) MacRow(tr("Usage access"),
                tr("Detects when a banking app opens (or use the Accessibility service)"),
                trailing = {
                    TextButton(onClick = { runCatching { ctx.startActivity(
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }) {
                        usageAccessButtonLabel()
                    }
                })

            if (bank.last.isNotEmpty()) MacRow(tr("Last closed for"), bank.last)

            // The summary lists the first four labels and counts the rest; e.g. six banks give
            // four names followed by " and 2 more".
            MacRow(tr("Banking apps"),
                if (banks.isEmpty()) tr("None selected")
                else banks.take(4).joinToString(", ") { a -> a.label } +
                    (if (banks.size > 4) tr(" and {count} more", "count" to (banks.size - 4)) else ""),
                onClick = { choosing = !choosing },
                trailing = {
                    Text(if (choosing) tr("Done") else tr("Choose"), color = pal.accent, fontSize = 14.sp)
                })

            // The picker is toggled by tapping the summary row.
            if (choosing) {
                Search(search) { search = it }
                val all = core.appList.get()
                val needle = search.trim()
                val apps = all.filter { app ->
                    needle.isBlank() ||
                        app.label.contains(needle, ignoreCase = true) ||
                        app.pkg.contains(needle, ignoreCase = true)
                }.sortedWith(compareBy({ app -> !bank.isBank(app.pkg) }, { app -> app.label.lowercase() }))
                // Without a search the list holds room for banks.size rows plus FIRST more; e.g. 3
                // banks show up to 43 rows.
                val shown = if (needle.isBlank()) apps.take(banks.size + FIRST) else apps
                shown.forEachIndexed { i, app ->
                    AppRow(core, app.pkg, app.label,
                        hint = if (bank.auto(app.pkg)) tr("Detected as a banking app") else "",
                        on = bank.isBank(app.pkg), first = i == 0,
                        onChange = { bank.setBank(app.pkg, it) })
                }
                // This list has no "show all"; a hint to search stands in when rows are hidden.
                if (needle.isBlank() && shown.size < apps.size)
                    Text(tr("Search to find more apps"),
                        fontSize = 12.5.sp, color = pal.muted,
                        modifier = Modifier.padding(20.dp))
            }
        }
    }
}

/** Picks up to three buttons shown on GarnoNia's own notification while connected. */
@Composable
fun NotifButtonsCard(core: Core) {
    core.version.collectAsState().value // recompose whenever the core changes
    val ctx = LocalContext.current
    // The ids currently chosen; their count feeds the "{count} of {max}" line.
    val on = QuickActions.chosen(core)
    MacCard(tr("Notification buttons")) {
        Text(tr("Shown on GarnoNia’s notification while connected · {count} of {max} selected",
            "count" to on.size, "max" to QuickActions.MAX),
            fontSize = 12.5.sp, color = pal.muted,
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 4.dp))
        // One switch for every action in QuickActions.ALL, marked on when its id is in the chosen
        // set.
        for (a in QuickActions.ALL) {
            SwitchRow(a.label, a.hint, on = a.id in on) { v ->
                if (!QuickActions.set(core, a.id, v))
                    Toast.makeText(ctx,
                        tr("You can select up to {max} buttons", "max" to QuickActions.MAX),
                        Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Placeholder content for a search field, in the muted color.
 */
val searchHint = @Composable { Text(tr("Search apps"), color = pal.muted) }
/**
 * Typed with a RowScope receiver, so these can be passed wherever a row slot is expected.
 */
val allFilter: @Composable RowScope.() -> Unit = { Text(tr("All"), fontSize = 13.sp, color = pal.accent) }
val noneFilter: @Composable RowScope.() -> Unit = { Text(tr("None"), fontSize = 13.sp, color = pal.accent) }

// The "Wireless debugging required" row has no control of its own: intentionally empty.
val wirelessDebugTrailing: @Composable RowScope.() -> Unit =
    {}
// The Usage access row's button.
val usageAccessButtonLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Allow"), color = pal.accent) }
