package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* A card — the section container used on every page. An optional title shows above
   the card only when non-empty, in semibold with left padding; if an action is given,
   it sits to the right of the title. In Modern mode the card is a shadowed 22dp
   rounded surface, otherwise a 12dp rounded surface with a 1dp border. */
@Composable
fun MacCard(
    title: String = "",
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,   // populated by the caller
) {
    Column(modifier = modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // With an action, this header row is drawn even when the title is empty, so the action
        // always keeps its place above the card.
        if (action != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the leftover width, which pushes the action to
                // the right edge.
                Text(title, Modifier.weight(1f).padding(start = if (Modern.on) 6.dp else 2.dp, bottom = 6.dp), color = pal.text, fontSize = if (Modern.on) 15.sp else 14.sp, fontWeight = FontWeight.SemiBold)
                // The bottom padding matches the title's 6dp, so both sit the same distance above
                // the card.
                Box(Modifier.padding(bottom = 6.dp)) { action() }
            }
        } else if (title.isNotEmpty()) {
            Text(title, Modifier.padding(start = if (Modern.on) 6.dp else 2.dp, bottom = if (Modern.on) 8.dp else 6.dp), color = pal.text, fontSize = if (Modern.on) 15.sp else 14.sp, fontWeight = FontWeight.SemiBold)
        }
        val cardMod = if (Modern.on) {
            // The shadow comes before the clip, with clip = false, so it is drawn outside the
            // rounded shape. The later clip keeps the background inside the 22dp corners.
            Modifier.fillMaxWidth().shadow(elevation = 6.dp, shape = RoundedCornerShape(22.dp), clip = false, ambientColor = Color.Black.copy(alpha = 0.06f), spotColor = Color.Black.copy(alpha = 0.06f))
                .clip(RoundedCornerShape(22.dp)).background(pal.card)
        } else Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).border(BorderStroke(1.dp, pal.line), RoundedCornerShape(12.dp))
        Column(cardMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            content()
        }
    }
}
