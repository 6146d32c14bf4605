package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Dot(color: Color, size: Int = 8) {
    // Clipping before the background makes the fill circular; size is in dp.
    Box(Modifier.size(size.dp).clip(CircleShape).background(color))
}

/** Navigation row: a rounded full-pill in the Modern style. */
@Composable
fun NavItem(icon: ImageVector, colors: List<Color>, label: String, selected: Boolean, on: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    if (Modern.on) {
        val pal = pal
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(50))
                .alpha(if (enabled) 1f else 0.4f)
                .background(if (selected) pal.accentSoft else androidx.compose.ui.graphics.Color.Transparent)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tile(icon, colors, 28)
            Text(
                label,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                color = pal.text,
            )
            if (on) Dot(pal.good, 7)
        }
    } else {
        val pal = pal
        Row(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .alpha(if (enabled) 1f else 0.4f)
                .background(if (selected) pal.accent else androidx.compose.ui.graphics.Color.Transparent)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tile(icon, colors)
            Text(
                label,
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                color = if (selected) androidx.compose.ui.graphics.Color.White else pal.text,
            )
            // A selected row is filled with the strong accent, so the dot turns white like the
            // label to stay visible.
            if (on) Dot(if (selected) androidx.compose.ui.graphics.Color.White else pal.good, 7)
        }
    }
}

/** The default accent blue. */
val PrimaryBlue = Color(0xFF0A84FF)

/** The appearance as AppearanceCard numbers it (0 dark, 1 light, 2 system); it is [Look.theme]. */
val appearance: Int get() = when (Look.theme) { "dark" -> 0; "light" -> 1; else -> 2 }
fun setAppearance(mode: Int) = Look.pickTheme(listOf("dark", "light", "system")[mode])

/** A rounded pill button: filled with [tint] and a white label, else a plain chip. */
@Composable
fun PillButton(label: String, onClick: () -> Unit, tint: Color? = null, modifier: Modifier = Modifier) {
    Text(label, modifier.clip(RoundedCornerShape(50)).background(tint ?: pal.chip).clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 8.dp), color = if (tint != null) Color.White else pal.text,
        fontSize = 14.sp, textAlign = TextAlign.Center, maxLines = 1)
}

/** Appearance: a dark / light / system picker. */
@Composable
fun AppearanceCard() {
    MacCard(tr("Appearance")) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Modes 0, 1 and 2 are dark, light and system; only the pill matching the current
            // appearance is tinted.
            listOf(0 to tr("Dark"), 1 to tr("Light"), 2 to tr("System")).forEach { (mode, label) ->
                PillButton(label, onClick = { setAppearance(mode) }, tint = if (appearance == mode) PrimaryBlue else null, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** Language: the display-language picker, as code pills (the list form is [LanguageCard]). */
@Composable
fun LanguagePills(core: Core) {
    MacCard(tr("Language")) {
        var langK by remember { mutableStateOf(0) } // bump to re-read after a change
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val langs = I18n.LANGUAGES.map { it.first }
            for (lang in langs) {
                // Keying by language ties each pill's composition to its language rather than its
                // position in the list.
                key(lang) {
                    // An empty display language counts as the first supported one, so a pill is
                    // still highlighted before any choice. With no supported languages,
                    // firstOrNull is null and no pill is highlighted.
                    val sel = I18n.choice == lang || (I18n.choice.isEmpty() && lang == langs.firstOrNull())
                    PillButton(lang, onClick = { core.setLanguage(lang); langK++ },
                        tint = if (sel) PrimaryBlue else null)
                }
            }
        }
    }
}
