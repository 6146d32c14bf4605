package com.garnonia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The media page, with two segments:
 *
 *  - **Play** — artwork card, transport buttons, the computer's volume and a
 *    "show in the notification shade" toggle (stored on [PcMedia]).
 *  - **Devices** — the computer's master volume, and this phone's per-stream
 *    volumes with a Slider per row.
 *
 * The page calls `pcMedia.page(true)` while it is shown and `page(false)` when it leaves.
 */
@Composable
fun MediaPage(core: Core, v: Int) {
    val host = core.host
    // Falls back to the first known host's name, then a generic label, so text still reads
    // sensibly while disconnected.
    val pcName = host?.name ?: core.hosts().firstOrNull()?.name ?: tr("the computer")

    // "play" | "devices" — the within-page segmented control.
    var tab by rememberSaveable { mutableStateOf("play") }

    // Tell the desktop to poll Now Playing only while this page is showing.
    DisposableEffect(Unit) { core.pcMedia.page(true); onDispose { core.pcMedia.page(false) } }

    PageHead(tr("Media"), tr("Control what plays on {name}, and every device’s volume.", "name" to pcName))

    Segments(listOf("play" to tr("Play"), "devices" to tr("Devices")), tab) { tab = it }
    Spacer(Modifier.height(14.dp))

    // Only one tab is composed at a time, so the Devices tab's volume receiver exists only while
    // that tab is shown.
    if (tab == "play") PlayTab(core, pcName) else DevicesTab(core, pcName)
}

// ─────────────────────────────────────────────────────────────────────────────
// Segmented control (Play | Devices)
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun Segments(items: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(pal.chip).padding(4.dp)) {
        for ((key, label) in items) {
            // Exactly one segment is highlighted, matched by key rather than by label, so
            // translated labels do not affect selection.
            val on = key == selected
            Box(
                Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(50))
                    .background(if (on) pal.card else Color.Transparent)
                    .clickable { onPick(key) },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) pal.text else pal.muted, fontSize = 14.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// PLAY tab — album art, transport, shade toggle
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun PlayTab(core: Core, pcName: String) {
    // Reading the version state recomposes this tab when remote state changes.
    core.version.collectAsState().value
    val media = core.pcMedia
    val now = media.now
    val haveHost = core.host != null

    if (!haveHost) Note(tr("Connect to {name} to view and control its media.", "name" to pcName))

    // ── ALBUM ART + TRANSPORT ─────────────────────────────────────────────────
    MacCard {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Art block — square gradient with the media glyph.
            Box(
                Modifier.fillMaxWidth(0.62f).aspectRatio(1f).clip(RoundedCornerShape(28.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFFFF6482), Color(0xFFBF5AF2), Color(0xFF0A84FF)) )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ico.media, null, Modifier.size(72.dp), tint = Color.White.copy(alpha = 0.9f))
            }
            Spacer(Modifier.height(18.dp))
            Text(
                now?.title ?: tr("Nothing playing"),
                color = pal.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            val sub = buildList {
                now?.artist?.takeIf { it.isNotEmpty() }?.let { add(it) }
                now?.app?.takeIf { it.isNotEmpty() }?.let { add(it) }
            }.joinToString(" · ").ifEmpty { if (now == null) (if (haveHost) tr("Play something on {name}", "name" to pcName) else tr("Not connected")) else pcName }
            Text(sub, color = pal.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp))

            Spacer(Modifier.height(20.dp))
            // Transport — the three standard buttons; play/pause is the prominent one.
            val canControl = haveHost && now != null
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                RoundButton(Ico.prev, tr("Previous"), canControl, false) { media.control("previous") }
                // A missing item or missing playing flag counts as paused, so the button offers
                // Play.
                val isPlaying = now?.playing == true
                RoundButton(if (isPlaying) Ico.pause else Ico.play, if (isPlaying) tr("Pause") else tr("Play"),
                    canControl, large = true) { media.control("toggle") }
                RoundButton(Ico.next, "Next", canControl, false) { media.control("next") }
            }
        }
    }

    // ── COMPUTER VOLUME ───────────────────────────────────────────────────────
    // Same desktop master-volume slider as the Devices tab, in its own card.
    // Reads the same core.dev snapshot.
    ComputerVolume(core, pcName)

    // ── SHADE TOGGLE ──────────────────────────────────────────────────────────
    MacCard {
        SwitchRow(
            tr("Show in the notification shade"),
            tr("What plays on {name} appears with this phone’s media controls", "name" to pcName),
            media.notifOn,
            true,
        ) { media.setNotif(it) }
    }

    Note(
        when (core.host?.os) {
            "mac" -> tr("On a Mac, GarnoNia sees any app in its Now Playing, YouTube in a browser too.")
            "linux" -> tr("On Linux, GarnoNia sees any player that supports MPRIS (most do), through playerctl.")
            else -> tr("GarnoNia controls the player shown in Windows media controls, such as browsers, Spotify and Media Player.")
        },
    )
}

/** One round media button. `large` = the prominent play/pause. */
@Composable
private fun RoundButton(icon: ImageVector, label: String, enabled: Boolean, large: Boolean, onClick: () -> Unit) {
    val size = if (large) 76.dp else 56.dp
    // The large button is wider than tall (112 by 76); small buttons are square, which CircleShape
    // renders as a circle.
    val w = if (large) 112.dp else size
    Box(
        Modifier.size(w, size).clip(if (large) RoundedCornerShape(28.dp) else CircleShape)
            .background(if (large) pal.accent.copy(alpha = if (enabled) 1f else 0.35f) else pal.chip)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(if (large) 30.dp else 24.dp),
            tint = if (large) Color.White else pal.text.copy(alpha = if (enabled) 1f else 0.4f))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// PLAY tab — computer (desktop) master volume, pinned under the transport
// ─────────────────────────────────────────────────────────────────────────────
//
// The computer's main-output master volume comes from the `core.dev.computer`
// snapshot ("volume" in 0…1). A desktop that leaves the field out gets an
// explanatory line instead of a slider. Reading `version` re-renders this when
// a new snapshot arrives; releasing the slider sends the level with a "volume" ask.
@Composable
private fun ComputerVolume(core: Core, pcName: String, first: Boolean = true, solo: Boolean = true) {
    core.version.collectAsState().value
    val haveHost = core.host != null
    val pcDev = core.dev.computer
    // `can.volume` says whether the desktop supports volume control; without it,
    // whether a volume was reported decides.
    val raw = pcDev?.optDouble("volume", -1.0) ?: -1.0
    // When the desktop sends no "can" object, volume support is assumed only if a level of 0 or
    // more was reported (raw defaults to -1.0 when absent); a missing snapshot gives false.
    val can = pcDev?.optJSONObject("can")?.optBoolean("volume", raw >= 0) ?: (raw >= 0)

    val body: @Composable () -> Unit = {
        when {
            !haveHost ->
                MacRow(pcName, tr("Not connected"), first)
            pcDev == null ->
                MacRow(pcName, tr("Waiting for {name}…", "name" to pcName), first)
            // A desktop can advertise can.volume yet omit the level, so raw < 0 is checked too;
            // otherwise the slider would seed at -1, outside its 0…1 range.
            !can || raw < 0 ->
                MacRow(pcName,
                    tr("Volume control requires a newer version of GarnoNia on {name}.", "name" to pcName),
                    first)
            else -> {
                // The slider sends a 0…1 level with the "volume" ask.
                val onVol = remember(core) { { v: Float ->
                    core.dev.ask("volume", "level" to v.toDouble())
                } }
                // The separator shows only when this is not the first row in its card.
                VolumeRow(pcName, Ico.display, raw.toFloat(), !first, onVol)
            }
        }
    }
    // solo wraps the row in its own "Volume" card for the Play tab; the Devices tab passes false
    // because it supplies its own card titled with the computer name.
    if (solo) MacCard(tr("Volume")) { body() } else body()
}

// ─────────────────────────────────────────────────────────────────────────────
// Shared volume-slider row (a label + muted % + a 0…1 Slider)
// ─────────────────────────────────────────────────────────────────────────────

/**
 * One device-volume row on a [MacCard]: a tinted glyph + label + live percent,
 * and a Slider underneath. [value] is 0…1; the Slider drives a local copy that
 * is passed to [onChange] when dragging ends. [showSep] draws the divider above
 * (the first row in a card passes false).
 */
@Composable
private fun VolumeRow(
    label: String,
    icon: ImageVector,
    value: Float,
    showSep: Boolean,
    onChange: (Float) -> Unit,
) {
    // A local working copy so the thumb follows the finger instantly; we commit
    // (and thus send) on value-change-finished. Re-seeded if the model changes.
    var working by remember(value) { mutableFloatStateOf(value) }

    Column {
        if (showSep) Box(Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(0.5.dp).background(pal.line))
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(18.dp), tint = pal.accent)
                Text(label, color = pal.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 8.dp).weight(1f))
                // The percent follows the working copy, so it updates while dragging before
                // anything is sent.
                Text("${(working * 100f).roundToInt()}%", color = pal.muted, fontSize = 13.sp,
                    textAlign = TextAlign.End, modifier = Modifier.width(48.dp))
            }
            Slider(
                value = working,
                onValueChange = { working = it },
                valueRange = 0f..1f,
                onValueChangeFinished = { onChange(working) },
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = pal.accent,
                    inactiveTrackColor = pal.trackOff,
                ),
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// DEVICES tab — per-stream volume (the PHONE), with its computer pinned on top
// ─────────────────────────────────────────────────────────────────────────────

/** The phone streams shown on the Devices tab. */
private val STREAMS: List<Pair<Int, String>>
    get() = listOf(
        AudioManager.STREAM_MUSIC to tr("Media"),
        AudioManager.STREAM_VOICE_CALL to tr("Calls"),
        AudioManager.STREAM_RING to tr("Ringer"),
        AudioManager.STREAM_NOTIFICATION to tr("Notifications"),
        AudioManager.STREAM_ALARM to tr("Alarms"),
    )

@Composable
private fun DevicesTab(core: Core, pcName: String) {
    // Reading the version ticks recomposition when the desktop's master volume
    // arrives (so the computer slider below tracks it live); the phone slider
    // re-seeds off the audio broadcast.
    core.version.collectAsState().value
    // Read the phone's current per-stream volumes + max, and live-update on change.
    val context = LocalContext.current
    // Looked up once per composition of this tab; the same AudioManager serves every row and keys
    // the change callbacks.
    val am = remember { context.getSystemService(AudioManager::class.java) }
    val tick = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        // A live listener so the per-stream sliders track volume changed from the side keys.
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // The broadcast carries which stream changed, but any change simply bumps the
                // counter and every row re-reads its stream.
                tick.intValue = tick.intValue + 1
            }
        }
        // Registered for the lifetime of this tab only; onDispose unregisters it, so leaving the
        // tab stops updates and the receiver is never registered twice.
        context.registerReceiver(r, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
        onDispose { context.unregisterReceiver(r) }
    }
    // Re-read on every change tick (`tick`) — getStreamVolume is cheap.
    tick.intValue

    // ── COMPUTER VOLUME ───────────────────────────────────────────────────────
    // Its own card so the computer reads as a distinct device from this phone's
    // volume below. The desktop's main-output master, asked for over the link.
    MacCard(pcName) { ComputerVolume(core, pcName, solo = false) }

    // ── THIS PHONE ────────────────────────────────────────────────────────────
    MacCard(core.store.deviceName) {
        // Reading the tick inside this card's content makes the card itself recompose on each
        // volume broadcast, re-running getStreamVolume for every row.
        tick.intValue
        STREAMS.forEachIndexed { i, pair ->
            val (stream, label) = pair
            // Clamped to at least 1 so the division below never divides by zero and the level
            // never multiplies by zero; a stream reporting max 0 shows as 0%.
            val max = am.getStreamMaxVolume(stream).coerceAtLeast(1)
            val cur = am.getStreamVolume(stream)
            // Example: cur 7 of max 15 seeds the slider at about 0.467, shown as 47%.
            val initial = cur.toFloat() / max
            // Icons follow the STREAMS order: index 0 is media, 1 calls, and ringer, notifications
            // and alarms share the bell. Reordering STREAMS needs this mapping updated.
            val icon = when (i) { 0 -> Ico.media; 1 -> Ico.call; else -> Ico.bell }
            // Keyed on max so a changed stream maximum rebuilds the callback with the right scale;
            // keying on stream keeps each row's callback bound to its own stream.
            val onChange = remember(am, stream, max) { { v: Float ->
                // 0 flags = no system volume UI.
                runCatching { am.setStreamVolume(stream, (v * max).roundToInt(), 0) }
                // Bumping the tick re-reads the actual stream volume, so the row snaps to the
                // value the system really applied rather than the dragged position.
                tick.intValue = tick.intValue + 1
            } }
            VolumeRow(label, icon, initial, showSep = i > 0, onChange = onChange)
        }
    }

    Note(tr("Changes apply to the main output on {name}. The phone’s volume buttons also adjust these sliders.", "name" to pcName))
}
