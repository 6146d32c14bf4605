/*
 * Shows two histories kept in core.history, clipboard items and notifications. ago formats an
 * entry's age, HistoryScreen lists one stream with a text filter, and HistoryCard holds that
 * stream's settings. History.view holds which stream is open: HistoryCard sets it to the stream
 * name, and HistoryScreen sets it back to null from both the system back key and its Back text. In
 * the clip list, tapping a row hands a Clip.Item to core.clip.copyAgain. HistoryCard writes the
 * keep switch and day choice to core.history, and the Overview shortcut to Tiles.
 */
package com.garnonia.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/**
 * Row-scoped button content holding the translated "Open" label at 14sp.
 */
val openButton: @Composable RowScope.() -> Unit = { Text(tr("Open"), fontSize = 14.sp) }

/**
 * Labels a millisecond timestamp by its age in whole seconds: under a minute, then whole minutes,
 * then a short clock time under a day, else a date and time. An entry 150 s old gives 150 / 60 =
 * 2, shown as "2 min ago". A timestamp in the future gives negative seconds and reads "Just now".
 */
fun ago(at: Long): String {
    val seconds = (System.currentTimeMillis() - at) / 1000
    return when {
        seconds < 60 -> tr("Just now")
        seconds < 3600 -> tr("{count} min ago", "count" to seconds / 60)
        seconds < 86400 -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at))
        else -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at))
    }
}

// The full history of one stream, filterable, tap a clip to copy it again.
@Composable
fun HistoryScreen(core: Core, v: Int, what: String) {
    // what picks the stream; any value other than "clip" shows notifications.
    val isClip = what == "clip"
    val name = core.host?.name ?: tr("the computer")
    // rememberSaveable keeps the filter text across configuration changes.
    var filter by rememberSaveable { mutableStateOf("") }
    // System back clears History.view, the same as the Back text does.
    BackHandler { History.view.value = null }
    val all = if (isClip) core.history.clip() else core.history.notifs()
    // An entry is kept when the filter is blank, or when its text, title or app contains the
    // trimmed filter, ignoring case. For example, the filter " mail " matches an app called
    // "Mail".
    val shown = all.filter { entry ->
        filter.isBlank() || listOf(entry.text, entry.title, entry.app)
            .any { it.contains(filter.trim(), ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize().background(pal.content).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ ${tr("Back")}", color = pal.accent, fontSize = 16.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { History.view.value = null }.padding(10.dp))
            Box(Modifier.weight(1f))
            // Clear is offered only when the stream has entries, and it passes what to
            // core.history.clear.
            if (all.isNotEmpty()) {
                Text(
                    tr("Clear"), color = pal.bad, fontSize = 16.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { core.history.clear(what) }
                        .padding(10.dp),
                )
            }
        }
        Text(
            if (isClip) tr("Clipboard history") else tr("Notification history"),
            color = pal.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        // The subtitle depends on core.history.save and shows the number of kept days while saving
        // is on.
        Text(
            if (core.history.save) tr("Kept encrypted on this device for {count} days", "count" to core.history.days)
            else tr("Since GarnoNia opened. Keep history on its page to keep it longer"),
            color = pal.muted, fontSize = 13.sp, modifier = Modifier.padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 10.dp)
        )
        // Filter.
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(50))
                .background(pal.card)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ico.search, null, Modifier.size(18.dp), tint = pal.muted)
            Box(Modifier.padding(start = 8.dp).weight(1f)) {
                // The placeholder sits beneath the field in the same Box and is drawn only while
                // the filter is empty.
                if (filter.isEmpty()) Text(tr("Filter"), color = pal.faint, fontSize = 15.sp)
                BasicTextField(
                    filter,
                    { filter = it },
                    Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = pal.text, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(pal.accent)
                )
            }
        }
        // "Nothing yet" means the stream itself is empty; "Nothing found" means the filter hid
        // every entry. The LazyColumn below is still composed, with no items.
        if (shown.isEmpty()) {
            Text(
                if (all.isEmpty()) tr("Nothing yet") else tr("Nothing found"),
                modifier = Modifier.padding(24.dp),
                color = pal.muted,
                fontSize = 14.sp
            )
        }
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Each key joins the list index with the timestamp, so two entries sharing the same at
            // stay distinct; keys shift whenever filtering changes the list.
            itemsIndexed(shown, key = { i, entry -> "$i:${entry.at}" }) { i, entry ->
                Column {
                    // A hairline separates each row from the one above it, except for the first
                    // row.
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(pal.line))
                    // Only clip rows are clickable; notification rows get a plain Modifier.
                    val tap =
                        if (isClip) Modifier.clickable {
                            // A picture is found by its label among the clips that keep its URI.
                            core.clip.copyAgain(
                                core.clip.history.firstOrNull { it.dir == entry.dir && it.text == entry.text }
                                    ?: Clip.Item(entry.dir, entry.text)
                            )
                        }
                        else Modifier
                    // tap comes after clip, so the press indication stays inside the rounded
                    // shape, and before padding, so the padded area is tappable too.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .then(tap)
                            .padding(horizontal = 6.dp, vertical = 11.dp)
                    ) {
                        if (!isClip) {
                            // App and title, whichever are set.
                            val head = listOf(entry.app, entry.title).filter { it.isNotEmpty() }.joinToString(" · ")
                            Text(head, color = pal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        if (entry.text.isNotEmpty()) {
                            // Newlines are turned into spaces before the three-line cap applies.
                            Text(
                                entry.text.replace('\n', ' '),
                                color = if (isClip) pal.text else pal.muted,
                                fontSize = if (isClip) 15.sp else 14.sp,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // For clips, dir "in" reads "From" the host and any other value reads "To"
                        // it; notifications get no prefix.
                        val how = if (isClip) (if (entry.dir == "in") tr("From {name}", "name" to name) else tr("To {name}", "name" to name)) + " · " else ""
                        // A clip row might read "From Desk · 2 min ago · tap to copy".
                        Text(
                            how + ago(entry.at) + (if (isClip) tr(" · tap to copy") else ""),
                            color = pal.faint,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                }
            }
        }
    }
}

// History settings for one stream: viewing, keeping, how long, and the Overview shortcut.
@Composable
fun HistoryCard(core: Core, what: String) {
    val isClip = what == "clip"
    val tile = if (isClip) "clipHistory" else "notifHistory"
    // Read from core.store when the card first enters composition and then mirrored locally, so
    // the switch flips at once after Tiles.set.
    var onOverview by remember { mutableStateOf(Tiles.has(core.store, tile)) }
    MacCard(tr("History")) {
        MacRow(
            if (isClip) tr("Clipboard history") else tr("Notification history"),
            tr("{count} items", "count" to (if (isClip) core.history.clip() else core.history.notifs()).size),
            true
        ) {
            // Sets History.view to the stream name, the value that HistoryScreen clears on back.
            Button(
                { History.view.value = what },
                shape = RoundedCornerShape(50),
                modifier = Modifier.height(40.dp),
                colors = ButtonDefaults.buttonColors(containerColor = pal.chip, contentColor = pal.text)
            ) {
                Text(tr("View"))
            }
        }
        // The switch writes core.history.save directly; the "Keep for" choices below appear only
        // while it is on.
        SwitchRow(
            tr("Keep history"),
            if (core.history.save) tr("Encrypted on this device, with a key only GarnoNia can use") else tr("Off: forgotten when GarnoNia quits"),
            core.history.save
        ) { core.history.save = it }
        if (core.history.save) {
            MacRow(tr("Keep for"), tr("Older items are deleted"))
            // Pairs of day counts and labels. A segment is selected when it equals
            // core.history.days, so a value other than 1, 7, 30 or 365 leaves no segment selected.
            val choices = listOf(1 to tr("A day"), 7 to tr("A week"), 30 to tr("30 days"), 365 to tr("A year"))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
                choices.forEachIndexed { i, (days, label) ->
                    SegmentedButton(
                        selected = core.history.days == days,
                        onClick = { core.history.days = days },
                        shape = SegmentedButtonDefaults.itemShape(i, choices.size)
                    ) {
                        Text(label, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
        // A non-empty core.history.error is shown as a row title with an empty detail.
        if (core.history.error.isNotEmpty()) MacRow(core.history.error, "")
        SwitchRow(
            tr("Shortcut on the Overview"), tr("Opens this history"), onOverview
        ) {
            // Stores the shortcut choice, updates the local switch state, then calls
            // core.changed().
            Tiles.set(core.store, tile, it)
            onOverview = it
            core.changed()
        }
    }
}
