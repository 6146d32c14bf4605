package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Trailing content of a switch row: just the switch. */
@Composable
fun RowScope.SwitchRowContent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    MacSwitch(checked, onCheckedChange, enabled)
}

/** One of the computer's displays, as the screen state reports it. */
data class MacDisplay(val id: String, val name: String, val w: Int, val h: Int) {
    /** The button text: the name, with the size when known. */
    fun label(): String = if (w > 0 && h > 0) "$name · $w×$h" else name
}

/** Scrollable row of display buttons; shows nothing when there are fewer than two displays. */
@Composable
fun MacDisplayPick(
    displays: List<MacDisplay>,
    selectedId: String,
    onDark: Boolean = false,
    onPick: (String) -> Unit,
) {
    // With an empty list or a single display there is nothing to choose, so nothing is emitted.
    if (displays.size < 2) return
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        displays.forEach { d ->
            val lab = d.label()
            if (d.id == selectedId) {
                // The selected display gets a filled button whose click does nothing, so tapping
                // it again never calls onPick.
                FilledTonalButton(onClick = {}) { Text(lab, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } else {
                TextButton(onClick = { onPick(d.id) }) {
                    if (onDark) {
                        // onDark forces white text only on unselected buttons; the selected tonal
                        // button keeps its own text color.
                        Text(lab, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else {
                        Text(lab, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** Inline status note bar; shows nothing for empty text. */
@Composable
fun Note(text: String, kind: String = "info") {
    if (text.isEmpty()) return
    // Any kind other than "bad" or "warn", including the default "info", uses the soft accent.
    val bg = when (kind) {
        "bad" -> pal.bad.copy(alpha = 0.12f)
        "warn" -> pal.warn.copy(alpha = 0.14f)
        else -> pal.accentSoft
    }
    // Modifier order matters: the bottom padding sits outside the clip and background as a gap,
    // while the final 12.dp pads inside the tinted box.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(12.dp),
        fontSize = 13.5.sp,
        color = pal.text,
    )
}

/** Small status pill. */
@Composable
fun Pill(text: String, kind: String = "") {
    val color = when (kind) {
        "good" -> pal.good
        "bad" -> pal.bad
        "muted" -> pal.muted
        else -> pal.accent
    }
    // The fill is the text color at 14% alpha; unknown kinds fall back to accent.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 9.dp, vertical = 2.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}
