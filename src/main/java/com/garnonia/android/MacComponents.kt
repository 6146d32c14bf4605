/*
 * Shared Compose building blocks for the app's pages. They include a titled header with an
 * optional master switch, section cards, a frosted surface with a fixed-height scrolling pane
 * built on it, and a strip of device chips. There are also dividers, a warning row, a from-to
 * header between two devices, a slider and a themed switch. Colours come from pal throughout, and
 * MacCard switches sizes, corner radii and shadow on Modern.on, both read while composing. Ico
 * gives each role a Material outlined icon, and NAV builds the navigation entries from those
 * icons. Toggle and selection state stays with callers, which pass the current value in and get
 * changes back through callbacks; MacSlider alone holds a value of its own while a drag is in
 * progress.
 */
package com.garnonia.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Gamepad
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Mouse
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SettingsRemote
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.ClosedFloatingPointRange

// Page title with an optional description and an optional master switch on the right.
@Composable
fun PageHead(
    title: String,
    desc: String,
    master: Boolean? = null,
    onMaster: (Boolean) -> Unit = {},
) {
    // The text column takes weight(1f), so it gets all the width left after the switch: long
    // titles wrap instead of pushing the switch off the right edge.
    Row(
        modifier = Modifier.padding(bottom = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = pal.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // An empty desc draws no second line at all, so no 2dp gap is added under the title.
            if (desc.isNotEmpty())
                Text(
                    desc,
                    color = pal.muted,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
        }
        // A null master draws no switch. Because onMaster defaults to a no-op, passing master
        // alone gives a switch that shows the value but never changes when tapped.
        master?.let { MacSwitch(it, onMaster) }
    }
}

/**
 * Fully controlled Material3 switch: it shows on exactly as given and only reports taps through
 * onChange, so the caller must pass the new value back for it to move. The thumb is white in both
 * states and both borders are transparent, so only the track changes, pal.accent when on and
 * pal.trackOff when off.
 */
@Composable
fun MacSwitch(on: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Switch(
        checked = on,
        onCheckedChange = onChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = pal.accent,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = pal.trackOff,
            uncheckedBorderColor = Color.Transparent,
        )
    )
}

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
    // The 16dp bottom padding sits outside the card surface and spaces out stacked cards. The
    // caller's modifier comes first, so its size or padding applies around this spacing.
    Column(modifier = modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // With an action, the title row is drawn even when title is empty. The weighted title text
        // then pushes the action to the right edge.
        if (action != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f).padding(start = if (Modern.on) 6.dp else 2.dp, bottom = 6.dp), color = pal.text, fontSize = if (Modern.on) 15.sp else 14.sp, fontWeight = FontWeight.SemiBold)
                Box(Modifier.padding(bottom = 6.dp)) { action() }
            }
        } else if (title.isNotEmpty()) {
            Text(title, Modifier.padding(start = if (Modern.on) 6.dp else 2.dp, bottom = if (Modern.on) 8.dp else 6.dp), color = pal.text, fontSize = if (Modern.on) 15.sp else 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // In the Modern branch the shadow comes before clip, so it is drawn outside the rounded
        // shape while the background is clipped. In the other branch the border comes after the
        // background, so it paints on top of it.
        val cardMod = if (Modern.on) {
            Modifier.fillMaxWidth().shadow(elevation = 6.dp, shape = RoundedCornerShape(22.dp), clip = false, ambientColor = Color.Black.copy(alpha = 0.06f), spotColor = Color.Black.copy(alpha = 0.06f))
                .clip(RoundedCornerShape(22.dp)).background(pal.card)
        } else Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).border(BorderStroke(1.dp, pal.line), RoundedCornerShape(12.dp))
        // The surface adds no inner padding, so content is laid out flush against the card edges
        // unless the caller pads it.
        Column(cardMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            content()
        }
    }
}

// ============================================================================
// Icons (Material extended — rendered as modern line icons)
// ============================================================================
object Ico {
    /**
     * Each getter returns a Material outlined icon by role, and some roles share one: phone and
     * screens both use PhoneAndroid, and settings and general both use Settings.
     */
    val display: ImageVector get() = Icons.Outlined.Tv
    val phone: ImageVector get() = Icons.Outlined.PhoneAndroid
    val search: ImageVector get() = Icons.Outlined.Search
    val lock: ImageVector get() = Icons.Outlined.Lock
    val shield: ImageVector get() = Icons.Outlined.Security
    val apps: ImageVector get() = Icons.Outlined.Apps
    val gamer: ImageVector get() = Icons.Outlined.Gamepad
    val screens: ImageVector get() = Icons.Outlined.PhoneAndroid
    val settings: ImageVector get() = Icons.Outlined.Settings
    val help: ImageVector get() = Icons.Outlined.HelpOutline
    val check: ImageVector get() = Icons.Outlined.Check
    val arrow: ImageVector get() = Icons.Outlined.KeyboardArrowDown
    val app: ImageVector get() = Icons.Outlined.GridView
    val perf: ImageVector get() = Icons.Outlined.Speed
    val bell: ImageVector get() = Icons.Outlined.Notifications
    val keyboard: ImageVector get() = Icons.Outlined.Keyboard
    val media: ImageVector get() = Icons.Outlined.Mic
    val overview: ImageVector get() = Icons.Outlined.Dashboard
    val link: ImageVector get() = Icons.Outlined.Link
    val call: ImageVector get() = Icons.Outlined.Call
    val message: ImageVector get() = Icons.Outlined.Sms
    val photo: ImageVector get() = Icons.Outlined.Photo
    val folder: ImageVector get() = Icons.Outlined.Folder
    val cursor: ImageVector get() = Icons.Outlined.Mouse
    val remote: ImageVector get() = Icons.Outlined.SettingsRemote
    val deck: ImageVector get() = Icons.Outlined.ViewModule
    val clipboard: ImageVector get() = Icons.Outlined.ContentPaste
    val files: ImageVector get() = Icons.AutoMirrored.Outlined.InsertDriveFile
    val rezume: ImageVector get() = Icons.Outlined.OpenInBrowser
    val audio: ImageVector get() = Icons.Outlined.GraphicEq
    val camera: ImageVector get() = Icons.Outlined.PhotoCamera
    val general: ImageVector get() = Icons.Outlined.Settings
    val about: ImageVector get() = Icons.Outlined.Info
    val prev: ImageVector get() = Icons.Outlined.SkipPrevious
    val pause: ImageVector get() = Icons.Outlined.Pause
    val play: ImageVector get() = Icons.Outlined.PlayArrow
    val next: ImageVector get() = Icons.Outlined.SkipNext
}

/**
 * dim defaults to false; in NAV only the first entry sets it.
 */
data class NavItem(val label: String, val icon: ImageVector, val dim: Boolean = false)

/**
 * Nine entries, each pairing a label with an icon from Ico, in the order written here.
 */
val NAV = listOf(
    NavItem("Automatic", Ico.display, true),
    NavItem("Privacy", Ico.shield),
    NavItem("Applications", Ico.apps),
    NavItem("Gamer Mode", Ico.gamer),
    NavItem("Multiple screens Mode", Ico.screens),
    NavItem("Settings", Ico.settings),
    NavItem("Media Input", Ico.media),
    NavItem("Notifications", Ico.bell),
    NavItem("Help", Ico.help),
)

// ============================================================================
// Reusable components
// ============================================================================

/** A device shown in the [HeadBar]: its name, and whether it is a phone (else a computer). */
data class DeviceChip(val name: String, val phone: Boolean)

/**
 * The icon is picked by chip.phone, the phone icon or else the display icon, tinted with
 * Glass.accent. The name stays on one line and ends in an ellipsis when it does not fit.
 */
@Composable
fun DeviceChipView(chip: DeviceChip) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(if (chip.phone) Ico.phone else Ico.display, null, Modifier.size(16.dp), tint = Glass.accent)
        Text(chip.name, color = pal.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A frosted surface: the card colour, slightly see-through, with a hairline border. */
@Composable
fun Glass(modifier: Modifier = Modifier, radius: Dp = 16.dp, innerModifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // One shape is shared by clip and border so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(radius)
    // The order is clip, then the card colour at 85% alpha, then a 1dp border on the same shape.
    // The outer modifier sizes the surface, while innerModifier wraps only the content, so padding
    // given there stays inside the border.
    Box(modifier.clip(shape).background(pal.card.copy(alpha = 0.85f)).border(1.dp, pal.border, shape)) {
        Box(innerModifier) { content() }
    }
}

/**
 * This object shares its name with the Glass composable: Glass(...) calls the function, while
 * Glass.accent reads this getter. Because the getter is composable, it can only be read during
 * composition.
 */
object Glass {
    /** The tint of glass highlights: the theme accent. */
    val accent: Color @Composable get() = pal.accent
}

// Accent header strip holding the device chips
@Composable
fun HeadBar(vararg chips: DeviceChip) {
    // The background runs from the accent at 12% alpha on the left to transparent on the right,
    // with a 25% accent border; both use the same 14dp shape, so the edges line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    listOf(Glass.accent.copy(alpha = 0.12f), Color.Transparent)
                ),
                RoundedCornerShape(14.dp)
            )
            .border(1.dp, Glass.accent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Chips are drawn in argument order, 10dp apart. With no chips the strip still shows its
        // background, border and padding.
        for (chip in chips) {
            DeviceChipView(chip)
        }
    }
}

// ---- Pane scaffold ---------------------------------------------------------
@Composable
fun Pane(title: String, trailing: (@Composable RowScope.() -> Unit)? = null, content: @Composable () -> Unit) {
    // The pane is always 380dp tall whatever its content. innerModifier fills the surface so the
    // header and body can use the whole height.
    Glass(
        modifier = Modifier
            .fillMaxWidth()
            .height(380.dp),
        radius = 16.dp,
        innerModifier = Modifier.fillMaxSize()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // SpaceBetween pins the title to the left and the trailing slot to the right; without
            // trailing, only the title shows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = title, color = pal.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (trailing != null) trailing()
            }
            // Only the area under the header scrolls, so the header stays in place. The scroll
            // position is remembered across recompositions of this Pane.
            Box(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                content()
            }
        }
    }
}

@Composable
fun LabeledDivider(label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // This line and the one after the label have equal weights, so they split the leftover
        // width and keep the label centred.
        Box(modifier = Modifier.weight(1f).height(1.dp).background(pal.border))
        Text(text = label, color = pal.muted, fontWeight = FontWeight.Medium)
        Box(modifier = Modifier.weight(1f).height(1.dp).background(pal.border))
    }
}

@Composable
fun Insecure() {
    // The 20dp start indent sets the warning in from the edge of whatever holds it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A 14dp square with 3dp corners in pal.warn, holding a white bold "!" centred at 10sp.
        Box(
            modifier = Modifier
                .size(14.dp)
                .background(pal.warn, RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "!", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
        Text(text = "Insecure to connect", color = pal.muted)
    }
}

@Composable
fun DirHead(from: String, fromPhone: Boolean, to: String, toPhone: Boolean) {
    // Laid out as source icon, source name, gradient bar, "›", destination icon and destination
    // name, so the flow reads left to right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The source icon is tinted with the accent while the destination icon is muted, which
        // marks which end the flow starts from.
        Icon(
            if (fromPhone) Ico.phone else Ico.display, null,
            modifier = Modifier.size(18.dp), tint = pal.accent
        )
        // Both names and the bar carry weight 1, so each name is capped at a third of the width
        // left after the icons and "›". With fill = false a short name takes only its own width,
        // and a long one is ellipsized at that cap.
        Text(
            text = from,
            color = pal.text,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(start = 6.dp)
                .weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // arrow segment between the two endpoints
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(pal.accent.copy(alpha = 0.3f), pal.accent)
                    )
                )
        )
        // The arrow head follows the bar, whose gradient rises from 30% to full accent toward it.
        Text(
            text = "›",
            color = pal.accent,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 8.dp)
        )
        Icon(
            if (toPhone) Ico.phone else Ico.display, null,
            modifier = Modifier.size(18.dp), tint = pal.muted
        )
        Text(
            text = to,
            color = pal.text,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(start = 6.dp)
                .weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun MacSlider(value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, format: (Float) -> String, onDone: (Float) -> Unit) {
    // The dragged position lives here, keyed on value: a new value from the caller resets pos,
    // while during a drag only pos changes. For example, value 0.5 dragged to 0.8 reports
    // onDone(0.8). If the caller then passes 0.8, the state is rebuilt at 0.8; if value never
    // changes, pos simply stays where it was dropped.
    var pos by remember(value) { mutableFloatStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // onDone fires once when the drag or tap ends, not on every move. steps counts the stops
        // between the two ends, so range 0f..10f with steps 9 snaps to the 11 whole numbers, and
        // steps 0 is continuous.
        Slider(
            value = pos,
            onValueChange = { pos = it },
            valueRange = range,
            steps = steps,
            onValueChangeFinished = { onDone(pos) },
            modifier = Modifier.width(170.dp),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = pal.accent,
                inactiveTrackColor = pal.trackOff
            )
        )
        // The label follows pos live while dragging. Its fixed 52dp width, aligned to the end,
        // keeps the slider from shifting as the text length changes.
        Text(
            text = format(pos),
            color = pal.muted,
            fontSize = 13.sp,
            modifier = Modifier.width(52.dp),
            textAlign = TextAlign.End
        )
    }
}

/** One tappable slot of the layout picker; shows its label only while it is the current value. */
@Composable
private fun LayoutPickerSlot(current: String, onSelect: (String) -> Unit, label: String, id: String, modifier: Modifier) {
    // A slot is selected only when its id equals current exactly.
    val sel = current == id
    // Clip comes first, so the fill, the border and the press ripple all stay inside the 8dp
    // shape. Unselected, the slot is an empty box with a 1dp faint border at 60% alpha; selected,
    // it gets the soft accent fill and a 2dp accent border. A tap calls onSelect(id) even when the
    // slot is already selected.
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
        // The label is centred and may take two lines, so a longer label wraps inside the slot
        // instead of running off one line.
        if (sel) Text(
            label, color = pal.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 2, modifier = Modifier.padding(4.dp)
        )
    }
}
