package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

/**
 * Draws the other device's possible positions as four slots around a centre box for this device.
 * Only the slot whose name equals side is highlighted. Any tap reports that slot's position string
 * to onPick.
 */
@Composable
fun LayoutPicker(me: String, other: String, side: String, onPick: (String) -> Unit) {
    @Composable
    fun Slot(activeSide: String, onPick: (String) -> Unit, otherName: String, position: String, modifier: Modifier) {
        val pal = pal
        // Positions are the plain strings "top", "left", "right" and "bottom". A side matching
        // none of them leaves every slot inactive.
        val isActive = activeSide == position
        if (isActive) {
            Box(
                modifier = modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.5.dp, pal.accent, RoundedCornerShape(8.dp))
                    .clickable { onPick(position) },
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 2 keeps a long name inside the 44dp-high top and bottom slots.
                Text(otherName, color = pal.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2, modifier = Modifier.padding(6.dp))
            }
        } else {
            Box(
                modifier = modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, pal.separator, RoundedCornerShape(8.dp))
                    .background(pal.bgDeep.copy(alpha = 0.5f))
                    .clickable { onPick(position) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tr("Tap to place\n{other}", "other" to otherName),
                    color = pal.muted,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(4.dp),
                )
            }
        }
    }

    // Top and bottom slots are 150dp wide, the same as the centre box. Left and right are 100dp
    // tall, the same as its height. The middle row spans 90 + 8 + 150 + 8 + 90 = 346dp.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top slot
        Slot(side, onPick, other, "top", modifier = Modifier.width(150.dp).height(44.dp))

        // Middle row: left / me / right
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Slot(side, onPick, other, "left", modifier = Modifier.width(90.dp).height(100.dp))
            // Centre: me
            Box(
                modifier = Modifier
                    .width(150.dp)
                    .height(100.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(pal.accent),
                contentAlignment = Alignment.Center,
            ) {
                Text(me, color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.padding(6.dp))
            }
            Slot(side, onPick, other, "right", modifier = Modifier.width(90.dp).height(100.dp))
        }

        // Bottom slot
        Slot(side, onPick, other, "bottom", modifier = Modifier.width(150.dp).height(44.dp))

        // Looking up an unknown side gives null here.
        val posLabel = mapOf(
            "left" to tr("to the left of"),
            "right" to tr("to the right of"),
            "top" to tr("above"),
            "bottom" to tr("below"),
        )[side]
        Text(
            tr("{other} is {where} {me}. Tap a side to move it.", "other" to other, "where" to posLabel, "me" to me),
            color = pal.muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
