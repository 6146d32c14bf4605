/*
 * Shows a dialog where the user reorders navigation pages, sets how many of them sit in the bottom
 * bar and toggles a search button. The dialog edits remembered local copies of the list, bar count
 * and flag, so each tap redraws at once and nothing reaches the store until Done passes them to
 * NavOrder. Cancel and outside dismissal just close, while Reset defers to NavOrder.reset. A hold
 * modifier, a round step control used for every +, −, ↑ and ↓ button, and loose title and button
 * content lambdas sit alongside.
 */
package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Runs the action once a press outlasts the long-press timeout, then swallows the rest of that gesture.
fun Modifier.onHold(action: () -> Unit): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // Passing false lets a down that a child already consumed still start the gesture, and the
        // Initial pass sees events before the children do.
        awaitFirstDown(false, PointerEventPass.Initial)
        var held = true
        // An up or cancel before the timeout clears held, but a timeout returns null and leaves
        // held true.
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation(PointerEventPass.Initial); held = false
        }
        if (!held) return@awaitEachGesture
        action()
        // After the action fires, every event is consumed until no pointer is pressed, so the
        // release cannot reach a child as a tap.
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            ev.changes.forEach { it.consume() }
            if (ev.changes.none { it.pressed }) break
        }
    }
}

/** One page in the arrange list: its id (the Tab name), icon tile and shown title. */
data class ArrangeItem(val id: String, val icon: ImageVector, val colors: List<Color>, val title: String)

/**
 * State lives only while the dialog is composed, and Done writes the id order, the bar count and
 * the search flag.
 */
@Composable
fun ArrangeDialog(store: Store, items: List<ArrangeItem>, barNow: Int, onClose: () -> Unit) {
    /**
     * The list is copied once on first composition, so later changes to items are ignored while
     * the dialog stays open.
     */
    val list = remember { mutableStateListOf<ArrangeItem>().apply { addAll(items) } }
    /**
     * A count outside MIN_BAR..MAX_BAR is clamped before the first render, so the steppers start
     * in range.
     */
    val bar = remember { mutableIntStateOf(barNow.coerceIn(NavOrder.MIN_BAR, NavOrder.MAX_BAR)) }
    val search = remember { mutableStateOf(NavOrder.searchButton(store)) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = {
            NavOrder.save(store, list.map { it.id }, bar.intValue)
            NavOrder.setSearchButton(store, search.value)
            onClose()
        }) { Text(tr("Done")) } },
        dismissButton = { Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Reset drops the local edits and closes without saving them.
            TextButton(onClick = { NavOrder.reset(store); onClose() }) { Text(tr("Reset")) }
            TextButton(onClick = onClose) { Text(tr("Cancel")) }
        } },
        title = { Text(tr("Arrange navigation")) },
        text = { Column(modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            Text(tr("The first ones are in the bottom bar, the rest under More."), fontSize = 13.sp, color = pal.muted)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(tr("In the bar"), fontSize = 15.sp, color = pal.text, modifier = Modifier.weight(1f))
                // The enabled checks keep the count within MIN_BAR..MAX_BAR, because a disabled
                // Step ignores clicks.
                Step("−", enabled = bar.intValue > NavOrder.MIN_BAR) { bar.intValue -= 1 }
                Text("${bar.intValue}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = pal.text,
                    modifier = Modifier.padding(horizontal = 10.dp))
                Step("+", enabled = bar.intValue < NavOrder.MAX_BAR) { bar.intValue += 1 }
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Text(tr("Search button"), fontSize = 15.sp, color = pal.text, modifier = Modifier.weight(1f))
                MacSwitch(search.value, { search.value = it })
            }
            // The header goes before the item at index bar, so indices below bar are in the bar.
            // With bar 4 and 6 items, it comes before the fifth item and leaves two under More. If
            // bar is at least the list size, it never shows.
            list.forEachIndexed { i, m ->
                if (i == bar.intValue) Text(tr("Under More"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = pal.muted, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    Tile(m.icon, m.colors, size = 26)
                    Text(m.title, fontSize = 15.sp, color = pal.text, maxLines = 1,
                        modifier = Modifier.padding(start = 10.dp).weight(1f))
                    // Moving up swaps with the previous item. For [A,B,C] at i=2, C is removed and
                    // reinserted at 1, giving [A,C,B].
                    Step("↑", enabled = i > 0) { list.add(i - 1, list.removeAt(i)) }
                    Spacer(Modifier.size(6.dp))
                    // After the removal, index i+1 falls just past the old neighbour. For [A,B,C]
                    // at i=0 the list goes [B,C] then [B,A,C]. The lastIndex check keeps i+1 in
                    // range.
                    Step("↓", enabled = i < list.lastIndex) { list.add(i + 1, list.removeAt(i)) }
                }
            }
        } },
        containerColor = pal.card
    )
}

@Composable
private fun Step(label: String, enabled: Boolean, onClick: () -> Unit) {
    // A 50 percent corner on a 32dp square draws a circle, and a disabled step uses the faint
    // label colour and ignores clicks.
    Box(
        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(50)).background(pal.chip)
            .clickable(enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(label, color = if (enabled) pal.text else pal.faint, fontSize = 16.sp) }
}

val arrangeTitle = @Composable { Text(tr("Arrange the pages"), color = pal.text) }
/**
 * The RowScope receiver matches the content slot of TextButton, so these can be passed as its
 * content.
 */
val doneButton: @Composable RowScope.() -> Unit = { Text(tr("Done"), color = pal.accent) }
val resetButton: @Composable RowScope.() -> Unit = { Text(tr("Reset"), color = pal.muted) }
val cancelButton: @Composable RowScope.() -> Unit = { Text(tr("Cancel"), color = pal.muted) }
