package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LanguageCard(core: Core) {
        MacCard {
                Column(
                        Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                        Text(tr("Language"), color = pal.text, fontSize = 15.sp)
                        Text(
                                tr("The language GarnoNia uses on this phone"),
                                color = pal.muted, fontSize = 12.5.sp
                        )
                        // Clipping before the background rounds the track, and the 2dp inner
                        // padding insets the selected row's card colour inside it.
                        Column(
                                Modifier
                                        .padding(top = 10.dp)
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(pal.trackOff)
                                        .padding(2.dp)
                        ) {
                                // A row is highlighted only when I18n.lang equals its code; if it
                                // matches none, no row is shown as selected.
                                I18n.LANGUAGES.forEach { (code, label) ->
                                        val selected = I18n.lang == code
                                        // Clip comes before background and clickable so the
                                        // highlight and the touch ripple both follow the rounded
                                        // corners. Padding comes after clickable, so the whole
                                        // padded row is the tap target.
                                        Row(
                                                Modifier
                                                        .fillMaxWidth()
                                                        .clip(RoundedCornerShape(6.dp))
                                                        .background(if (selected) pal.card else Color.Transparent)
                                                        .clickable { core.setLanguage(code) }
                                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                        ) {
                                                // A code with no flag falls back to empty text, but
                                                // the 10dp end padding stays, so that label still
                                                // starts after a gap.
                                                Text(
                                                        I18n.FLAGS[code] ?: "",
                                                        fontSize = 18.sp,
                                                        modifier = Modifier.padding(end = 10.dp)
                                                )
                                                // weight(1f) fills the remaining width, which pushes
                                                // the check mark to the right edge.
                                                Text(
                                                        label,
                                                        color = if (selected) pal.text else pal.muted,
                                                        fontSize = 14.sp,
                                                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                                        modifier = Modifier.weight(1f)
                                                )
                                                if (selected) {
                                                        Text(
                                                                "✓", color = pal.accent, fontSize = 14.sp,
                                                                fontWeight = FontWeight.Bold
                                                        )
                                                }
                                        }
                                }
                        }
                }
        }
}
