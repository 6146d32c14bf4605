/*
 * Builds the app's Compose look and its shared widgets. Theme resolves dark or light from
 * Look.theme, derives accent-tinted surfaces, and publishes the result both as LocalPalette and as
 * a Material colour scheme. Every widget below reads colours through pal, so it must sit inside
 * Theme to get those values rather than the Light default. Several widgets read Modern.on during
 * composition to switch between two sizing styles. Appearance choices go through setAppearance to
 * Look.pickTheme, and language choices go through core.setLanguage.
 */
package com.garnonia.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fourteen colours passed to Palette by position. This is also what LocalPalette yields outside
 * Theme. Theme later overrides accent, accentSoft, bg, bgSoft, card, border, faint and content
 * through copy, so only the other entries reach screens unchanged.
 */
private val Light = Palette(
    Color(0xFF0A84FF), Color(0x1F0A84FF),
    Color(0xFFF2F2F5), Color(0xFFE8E8ED),
    Color.White, Color(0x14000000),
    Color(0xFF1D1D1F), Color(0xFF6E6E73),
    Color(0xFFA1A1A6), Color(0xFF30B94D),
    Color(0xFFE8A10C), Color(0xFFE5373A),
    Color(0x1F000000), Color(0x0D000000)
)

/**
 * Dark counterpart of Light, in the same positional order. Theme picks it when the resolved mode
 * is dark.
 */
private val Dark = Palette(
    Color(0xFF0A84FF), Color(0x380A84FF),
    Color(0xFF1E1E1F), Color(0xFF2B2B2D),
    Color(0xFF2A2A2C), Color(0x12FFFFFF),
    Color(0xFFF5F5F7), Color(0xFF98989D),
    Color(0xFF6C6C70), Color(0xFF32D74B),
    Color(0xFFFFB340), Color(0xFFFF453A),
    Color(0x29FFFFFF), Color(0x0FFFFFFF)
)

/** The live palette, provided by [Theme]. */
val LocalPalette = staticCompositionLocalOf { Light }

/** Convenience accessor: pal.accent etc. */
val pal @Composable get() = LocalPalette.current

@Composable
fun Theme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Runs on every composition of Theme, before Look.theme and Look.accent are read below.
    Look.load(context) // picks up accent/theme changes

    // Any value other than "dark" or "light" follows the system setting. That includes the
    // "system" string that setAppearance writes.
    val dark = when (Look.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // An accent of 0 means no custom accent is stored, so Look.system supplies one for the
    // resolved mode. Any non-zero Long is read as an ARGB colour.
    val accent = if (Look.accent != 0L) Color(Look.accent) else Look.system(context, dark)
    val base = if (dark) Dark else Light

    // Derive the surfaces from an accent-tinted base background.
    val bgBase = lerp(Color(if (dark) 0xFF0B0B0E else 0xFFEDEDF2), accent, if (dark) 0.10f else 0.09f)
    // Lifts a colour toward white by the given fraction.
    val up = remember { { c: Color, t: Float -> lerp(c, Color.White, t) } }
    // Surfaces are built as fractions toward white from the tinted background. In dark mode the
    // surface lifts only 5%; in light mode it lifts 65%, so light surfaces sit much nearer white
    // than the background does.
    val surface = up(bgBase, if (dark) 0.05f else 0.65f)
    // In dark mode the card lifts a further 6% above the surface. In light mode the card is plain
    // white.
    val card   = if (dark) up(surface, 0.06f) else Color.White
    val accentSoft = accent.copy(alpha = if (dark) 0.22f else 0.12f)
    // In dark mode faint lifts the card by 7%. In light mode it instead darkens the surface by 3%
    // toward black, so it stays visible against white cards.
    val faint = if (dark) up(card, 0.07f) else lerp(surface, Color.Black, 0.03f)

    // bg and bgSoft both take the same tinted colour, and content takes the surface. Fields not
    // named here keep the base palette's values.
    val p = base.copy(
        accent = accent, accentSoft = accentSoft,
        bg = bgBase, bgSoft = bgBase,          // single background
        card = card, border = Color(if (dark) 0x14FFFFFF else 0x0F000000),
        faint = faint, content = surface
    )
    // Starts from Material's default scheme for the mode and overrides only the listed roles.
    // onPrimary is always white, whatever the accent.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme())
        .copy(
            primary = p.accent, onPrimary = Color.White,
            primaryContainer = p.accentSoft, onPrimaryContainer = p.accent,
            secondaryContainer = p.accentSoft, onSecondaryContainer = p.accent,
            background = p.content, surface = p.content,
            onSurface = p.text, onSurfaceVariant = p.muted,
            outline = p.faint, surfaceContainer = p.card
        )
    // The palette provider wraps MaterialTheme, so content sees pal and the Material scheme built
    // from the same p.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}


/** Outline icon from an SVG path on a 20x20 grid. */
fun lineIcon(name: String, d: String): ImageVector = ImageVector.Builder(
    name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 20f, viewportHeight = 20f
).addPath(
    pathData = PathParser().parsePathString(d).toNodes(),
    fill = null, stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
).build()

/** The squircle gradient tile behind an icon. */
@Composable
fun Tile(icon: ImageVector, colors: List<Color>, size: Int = 26) {
    // Corner radius is 27% of the tile size and the icon is 66% of it. For example, the default 26
    // gives about 7.02dp corners and a 17.16dp icon.
    Box(Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.27f).dp))
        .background(Brush.verticalGradient(colors)), contentAlignment = Alignment.Center) {
        // The icon is always tinted white over the gradient. The null content description keeps it
        // from being announced.
        Icon(icon, null, Modifier.size((size * 0.66f).dp), tint = Color.White)
    }
}

@Composable
fun Logo(size: Int) {
    // Text luminance above 0.5 means light text, which implies a dark background, so the dark logo
    // variant is chosen.
    val onDark = pal.text.luminance() > 0.5f
    Image(
        painterResource(if (onDark) R.drawable.garnonia_logo_dark else R.drawable.garnonia_logo_light),
        "GarnoNia", Modifier.size(size.dp)
    )
}

@Composable
fun Dot(color: Color, size: Int = 8) {
    // A filled circle of the given diameter in dp. NavItem uses it at 7dp.
    Box(Modifier.size(size.dp).clip(CircleShape).background(color))
}

/** Navigation row: a rounded full-pill in the Modern style. */
@Composable
fun NavItem(icon: ImageVector, colors: List<Color>, label: String, selected: Boolean, on: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Modern style draws a 48dp full pill (50 percent corners) with a soft accent fill when
    // selected. The other style draws a 40dp row with 8dp corners and a solid accent fill. A
    // disabled row fades to 40% alpha and ignores taps but still shows its selection.
    if (Modern.on) {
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
            // The label takes all width left after the tile. It stays on one line and ends in an
            // ellipsis, which keeps the dot at the row's end.
            Text(
                label,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                color = pal.text,
            )
            // When on is true, a small dot in the palette's good colour follows the label.
            if (on) Dot(pal.good, 7)
        }
    } else {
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
            // On a selected row the solid accent fill sits behind the dot, so it turns white to
            // match the white label.
            if (on) Dot(if (selected) androidx.compose.ui.graphics.Color.White else pal.good, 7)
        }
    }
}

/** The default accent blue. */
val PrimaryBlue = Color(0xFF0A84FF)

/** The appearance as AppearanceCard numbers it (0 dark, 1 light, 2 system); it is [Look.theme]. */
val appearance: Int get() = when (Look.theme) { "dark" -> 0; "light" -> 1; else -> 2 }
/**
 * The mode indexes the list, so 0, 1 and 2 match what appearance returns. Any other mode throws
 * IndexOutOfBoundsException.
 */
fun setAppearance(mode: Int) = Look.pickTheme(listOf("dark", "light", "system")[mode])

/** A rounded pill button: filled with [tint] and a white label, else a plain chip. */
@Composable
fun PillButton(label: String, onClick: () -> Unit, tint: Color? = null, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so weights or sizes apply before clipping. Clip precedes
    // background so the fill is rounded, and clickable precedes padding so the whole pill is
    // tappable. A null tint falls back to pal.chip with the normal text colour.
    Text(label, modifier.clip(RoundedCornerShape(50)).background(tint ?: pal.chip).clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 8.dp), color = if (tint != null) Color.White else pal.text,
        fontSize = 14.sp, textAlign = TextAlign.Center, maxLines = 1)
}

/** Appearance: a dark / light / system picker. */
@Composable
fun AppearanceCard() {
    // Three equal-width pills, with the current mode filled in PrimaryBlue rather than the theme
    // accent. appearance is a plain getter on Look.theme, so the highlight follows it only when
    // this card recomposes.
    MacCard(tr("Appearance")) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // These mode numbers are the same indices setAppearance uses.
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
            // The pills show the first element of each LANGUAGES pair, not its label.
            val langs = I18n.LANGUAGES.map { it.first }
            for (lang in langs) {
                // key ties each pill's composition to its language code, so a reordered list keeps
                // every pill's state with its own code.
                key(lang) {
                    // An empty choice counts as the first language in the list. For example, with
                    // choice "" and codes [a, b], pill a is highlighted.
                    val sel = I18n.choice == lang || (I18n.choice.isEmpty() && lang == langs.firstOrNull())
                    PillButton(lang, onClick = { core.setLanguage(lang); langK++ },
                        tint = if (sel) PrimaryBlue else null)
                }
            }
        }
    }
}

@Composable
fun LanguageCard(core: Core) {
        // The list form of the language picker. Unlike LanguagePills, it compares against
        // I18n.lang rather than I18n.choice.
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
                        // Segmented look: a trackOff track with a 2dp inset, where the selected
                        // row is filled with the card colour so it stands out.
                        Column(
                                Modifier
                                        .padding(top = 10.dp)
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(pal.trackOff)
                                        .padding(2.dp)
                        ) {
                                I18n.LANGUAGES.forEach { (code, label) ->
                                        val selected = I18n.lang == code
                                        Row(
                                                Modifier
                                                        .fillMaxWidth()
                                                        .clip(RoundedCornerShape(6.dp))
                                                        .background(if (selected) pal.card else Color.Transparent)
                                                        .clickable { core.setLanguage(code) }
                                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                        ) {
                                                // A code with no FLAGS entry shows empty text that
                                                // still keeps its 10dp end padding.
                                                Text(
                                                        I18n.FLAGS[code] ?: "",
                                                        fontSize = 18.sp,
                                                        modifier = Modifier.padding(end = 10.dp)
                                                )
                                                Text(
                                                        label,
                                                        color = if (selected) pal.text else pal.muted,
                                                        fontSize = 14.sp,
                                                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                                        modifier = Modifier.weight(1f)
                                                )
                                                // Only the selected row gets the accent check mark.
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

/**
 * Compact macOS / System-Settings-style form row: label + optional hint on
 * the left, controls (right-aligned) on the right, hairlines between rows.
 */
@Composable
fun MacRow(
    label: String,
    hint: String? = "",
    first: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Column {
        // The divider is drawn above every row except the first, so stacked rows get hairlines
        // only between them. Modern style insets 20dp on both sides at 0.5dp; otherwise it starts
        // at 16dp, runs to the end, and is 1dp thick.
        if (!first) Box(
            Modifier
                .padding(start = if (Modern.on) 20.dp else 16.dp, end = if (Modern.on) 20.dp else 0.dp)
                .fillMaxWidth().height(if (Modern.on) 0.5.dp else 1.dp).background(pal.line)
        )
        // There are two children: the text column is index 0 and the trailing row is index 1. The
        // measure policy below depends on that order.
        Layout(
            content = {
                Column {
                    Text(
                        label,
                        color = pal.text,
                        fontSize = 15.sp,
                    )
                    // A null or empty hint drops the second line. The default "" therefore means
                    // no hint.
                    if (!hint.isNullOrEmpty()) Text(
                        hint, color = pal.muted,
                        fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), content = trailing)
            },
            modifier = Modifier.fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = if (Modern.on) 20.dp else 16.dp, vertical = if (Modern.on) 14.dp else 12.dp),
            // Controls keep their own width; the text column gets what is left.
            // Both are centred vertically, the controls pinned to the end.
            measurePolicy = remember {
                // remember has no keys, so this policy is built once per MacRow and holds no
                // captured parameters.
                MeasurePolicy { measurables, constraints ->
                    val loose = constraints.copy(minWidth = 0, minHeight = 0)
                    // Controls are measured first with loose constraints so they keep their
                    // natural width. The text is then limited to what remains.
                    val controlsPlaceable = measurables[1].measure(loose)
                    // For example, a max width of 300 with 120-wide controls leaves the text at
                    // most 180. Controls wider than the row leave the text 0.
                    val textMaxWidth = if (constraints.hasBoundedWidth) {
                        (constraints.maxWidth - controlsPlaceable.width).coerceAtLeast(0)
                    } else {
                        // With unbounded width, the text is unbounded too.
                        constraints.maxWidth
                    }
                    val textPlaceable = measurables[0].measure(loose.copy(maxWidth = textMaxWidth))
                    // With bounded width the row fills it, which pins the controls to the far
                    // edge. With unbounded width the row is just text plus controls.
                    val width = if (constraints.hasBoundedWidth) {
                        constraints.maxWidth
                    } else {
                        textPlaceable.width + controlsPlaceable.width
                    }
                    // Height is the taller child, clamped to the constraints. For example, text 40
                    // and controls 31 give height 40, and the controls are placed at y = (40 - 31)
                    // / 2 = 4.
                    val height = constraints.constrainHeight(maxOf(textPlaceable.height, controlsPlaceable.height))
                    layout(width, height) {
                        textPlaceable.placeRelative(0, (height - textPlaceable.height) / 2)
                        // placeRelative mirrors x in right-to-left layouts, so there the controls
                        // land on the left and the text on the right.
                        controlsPlaceable.placeRelative(
                            width - controlsPlaceable.width,
                            (height - controlsPlaceable.height) / 2,
                        )
                    }
                }
            },
        )
    }
}

/** Compact settings row: label + hint left, switch right, hairline divider. */
@Composable
fun SwitchRow(
    label: String, hint: String, on: Boolean, first: Boolean = false,
    enabled: Boolean = true, onChange: (Boolean) -> Unit,
) {
    // Always passes the hint, so an empty string gives a label-only row.
    MacRow(label, hint, first) {
        MacSwitch(on = on, onChange = onChange, enabled = enabled)
    }
}

/** Trailing content of a switch row: just the switch. */
@Composable
fun RowScope.SwitchRowContent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    // Passes arguments by position in the order checked, onCheckedChange, enabled. This matches
    // MacSwitch's parameter order, unlike SwitchRow, which names them on and onChange.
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
    // With zero or one display there is nothing to choose, so nothing is drawn.
    if (displays.size < 2) return
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        displays.forEach { d ->
            val lab = d.label()
            // The selected display is a tonal button with an empty onClick, so tapping it does
            // nothing. Other displays report their id through onPick.
            if (d.id == selectedId) {
                FilledTonalButton(onClick = {}) { Text(lab, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } else {
                TextButton(onClick = { onPick(d.id) }) {
                    // onDark forces white labels on unselected buttons only. The selected tonal
                    // button keeps its own colours.
                    if (onDark) {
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
    // Returning early also drops the 14dp bottom spacing, so an empty note takes no room.
    if (text.isEmpty()) return
    // "bad" and "warn" use their colours at 12% and 14% alpha. Any other kind uses accentSoft.
    val bg = when (kind) {
        "bad" -> pal.bad.copy(alpha = 0.12f)
        "warn" -> pal.warn.copy(alpha = 0.14f)
        else -> pal.accentSoft
    }
    // The bottom padding comes before clip, so the 14dp gap sits outside the coloured box. The
    // later 12dp padding sits inside it.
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
    // Any kind other than "good", "bad" or "muted" uses the accent. The text uses the full colour
    // and the background the same colour at 14% alpha.
    val color = when (kind) {
        "good" -> pal.good
        "bad" -> pal.bad
        "muted" -> pal.muted
        else -> pal.accent
    }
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

/**
 * Shows this device as a fixed accent box, ringed by four tap targets: top, left, right and
 * bottom. side names the slot that holds the other device, and a tap reports that slot's position
 * string through onPick.
 */
@Composable
fun LayoutPicker(me: String, other: String, side: String, onPick: (String) -> Unit) {
    @Composable
    fun Slot(activeSide: String, onPick: (String) -> Unit, otherName: String, position: String, modifier: Modifier) {
        // The active slot shows the other device's name inside an accent border. Inactive slots
        // show a tap hint. Every slot stays clickable, so tapping the active one reports the same
        // position again.
        val isActive = activeSide == position
        if (isActive) {
            Box(
                modifier = modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.5.dp, pal.accent, RoundedCornerShape(8.dp))
                    .clickable { onPick(position) },
                contentAlignment = Alignment.Center,
            ) {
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

    // Top and bottom slots are 150x44, matching the centre box's width. Side slots are 90x100,
    // matching its height.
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
                // This device's name is drawn in white on the accent fill.
                Text(me, color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.padding(6.dp))
            }
            Slot(side, onPick, other, "right", modifier = Modifier.width(90.dp).height(100.dp))
        }

        // Bottom slot
        Slot(side, onPick, other, "bottom", modifier = Modifier.width(150.dp).height(44.dp))

        // Looks up the wording for the current side. A side outside the four names yields null
        // here, and no slot is shown as active.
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
