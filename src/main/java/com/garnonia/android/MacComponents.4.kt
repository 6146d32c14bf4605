package com.garnonia.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One tappable slot of the layout picker; shows its label only while it is the current value. */
@Composable
private fun LayoutPickerSlot(current: String, onSelect: (String) -> Unit, label: String, id: String, modifier: Modifier) {
    // Selection matches on id, never on label, so every slot sharing the current id is
    // highlighted.
    val sel = current == id
    // Clip comes first so the fill and the click ripple follow the 8dp corners that the border
    // also draws.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (sel) pal.accentSoft else Color.Transparent)
            .border(
                BorderStroke(if (sel) 2.dp else 1.dp, if (sel) pal.accent else pal.faint.copy(alpha = 0.6f)),
                RoundedCornerShape(8.dp)
            )
            .clickable { onSelect(id) },
        contentAlignment = Alignment.Center
    ) {
        // Unselected slots hold no child, so their size comes entirely from the passed modifier.
        if (sel) Text(
            label, color = pal.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 2, modifier = Modifier.padding(4.dp)
        )
    }
}
