package com.garnonia.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// The deck as the computer lays it out: layout {cols, spaces: [{id, name, pages: [{id, name,
// tiles: [{id, label, icon, action}]}]}]}; state {<tile id>: {on, value, text}}; wins {displays:
// [{id, name, w, h}], wins: [{wid, app, title, display}]}.

/** The deck page a pinned Overview tile asked for ("deck:<id>"); the Deck page opens it. */
internal var deckGo by mutableStateOf<String?>(null)

/** Where the deck is: a space and a page in it. Nav tiles and swipes move it. */
private class DeckAt(val d: Deck) {
    var sp by mutableIntStateOf(0)
    var pg by mutableIntStateOf(0)
    val pages get() = objs(d.spaces.getOrNull(sp)?.optJSONArray("pages"))
    val page get() = pages.getOrNull(pg)

    fun go(a: JSONObject) {
        val to = a.optString("to")
        when (a.optString("what")) {
            "next" -> if (pg < pages.lastIndex) pg++
            "prev" -> if (pg > 0) pg--
            "nextspace" -> if (sp < d.spaces.lastIndex) { sp++; pg = 0 }
            "prevspace" -> if (sp > 0) { sp--; pg = 0 }
            "page" -> pages.indexOfFirst { it.optString("id") == to }.let { if (it >= 0) pg = it }
            "space" -> d.spaces.indexOfFirst { it.optString("id") == to }.let { if (it >= 0) { sp = it; pg = 0 } }
        }
    }
}

/** The tiles of the page [pid] in the layout [l], made when the page has none yet. */
private fun tilesOf(l: JSONObject, pid: String): JSONArray? =
    objs(l.optJSONArray("spaces")).flatMap { objs(it.optJSONArray("pages")) }.firstOrNull { it.optString("id") == pid }
        ?.let { p -> p.optJSONArray("tiles") ?: JSONArray().also { p.put("tiles", it) } }

/** Cancelling the editor of a tile that was only just added takes the tile off its page again. */
fun cancelTileEditor(fresh: Boolean, d: Deck, close: () -> Unit, page: JSONObject, id: String) {
    if (fresh) d.edit { l ->
        tilesOf(l, page.optString("id"))?.let { a -> (0 until a.length()).firstOrNull { a.optJSONObject(it)?.optString("id") == id }?.let { a.remove(it) } }
    }
    close()
}

/** The Deck: the computer's spaces and pages of tiles. A tap runs a tile, a long press edits it,
 *  + adds one; full screen, a page pinned to the Overview, and the computer's windows snapped. */
@Composable
fun DeckPage(core: Core, v: Int) {
    val d = core.deck
    val at = remember(d) { DeckAt(d) }
    var full by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Triple<JSONObject, JSONObject, Boolean>?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp)) {
        PageHead(tr("Deck"), tr("Buttons on the phone that run things on {name}.", "name" to (core.host?.name ?: tr("the computer"))))
        if (!d.offered || d.layout == null) { Note(tr("Connect to a computer to use its deck.")); return@Column }
        LaunchedEffect(Unit) { d.askState() }
        LaunchedEffect(deckGo, d.layout) {
            val go = deckGo ?: return@LaunchedEffect
            d.spaces.forEachIndexed { i, s ->
                objs(s.optJSONArray("pages")).indexOfFirst { it.optString("id") == go }.let { if (it >= 0) { at.sp = i; at.pg = it } }
            }
            deckGo = null
        }
        if (d.spaces.size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            d.spaces.forEachIndexed { i, s -> FilterChip(i == at.sp, { at.sp = i; at.pg = 0 }, { Text(s.optString("name")) }) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            at.pages.forEachIndexed { i, p -> FilterChip(i == at.pg, { at.pg = i }, { Text(p.optString("name")) }) }
        }
        d.done?.second?.let { Note(it, "bad") }
        DeckGrid(d, at, false, { p, t -> editing = Triple(p, t, false) }) {
            val p = at.page ?: return@DeckGrid
            val t = JSONObject().put("id", Proto.randomHex(4)).put("action", JSONObject().put("k", "none"))
            d.edit { l -> tilesOf(l, p.optString("id"))?.put(t) }
            editing = Triple(p, t, true)
        }
        Row {
            TextButton(onClick = { full = true }) { Text(tr("Full screen"), color = pal.accent) }
            at.page?.optString("id")?.let { pid ->
                val on = Tiles.pinned(core.store, pid)
                TextButton(onClick = { Tiles.pin(core.store, pid, !on); core.changed() }) {
                    Text(if (on) tr("Unpin from the Overview") else tr("Pin to the Overview"), color = pal.accent)
                }
            }
        }
        WindowSpace(d)
    }
    editing?.let { (p, t, fresh) -> TileEditor(d, p, t, fresh) { editing = null } }
    if (full) DeckFull(d, at) { full = false }
}

/** The tiles of the page shown, [edit] on a long press and an add tile, both left out in full screen. */
@Composable
private fun DeckGrid(d: Deck, at: DeckAt, big: Boolean, edit: ((JSONObject, JSONObject) -> Unit)?, add: (() -> Unit)?) {
    val page = at.page ?: return
    val cols = d.layout?.optInt("cols", 4) ?: 4
    BoxWithConstraints {
        val cell = maxWidth / cols
        FlowRow {
            for (t in objs(page.optJSONArray("tiles"))) {
                val wide = DeckCatalog.entry(t.optJSONObject("action"))?.wide == true
                DeckTile(d, t, at, big, edit?.let { e -> { e(page, t) } }, Modifier.size(if (wide) cell * 2 else cell, cell))
            }
            if (add != null) Box(
                Modifier.size(cell).padding(4.dp).clip(RoundedCornerShape(14.dp)).background(pal.faint).clickable(onClick = add),
                contentAlignment = Alignment.Center,
            ) { Text("+", color = pal.muted, fontSize = 28.sp) }
        }
    }
}

/** One tile: its symbol and label, lit when its state is on; a slider sends its value as it moves. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DeckTile(d: Deck, t: JSONObject, at: DeckAt, big: Boolean, edit: (() -> Unit)?, modifier: Modifier) {
    val a = t.optJSONObject("action") ?: JSONObject()
    val id = t.optString("id")
    val s = d.state?.optJSONObject(id)
    val ok = d.runs(a)
    Column(
        modifier.padding(4.dp).clip(RoundedCornerShape(14.dp))
            .background(if (s?.optBoolean("on") == true) pal.accentSoft else pal.card)
            .combinedClickable(onLongClick = edit) {
                when {
                    !ok -> {}
                    a.optString("k") == "nav" -> at.go(a)
                    a.optString("k") !in setOf("none", "slider", "widget") -> d.run(id)
                }
            }
            .alpha(if (ok) 1f else 0.4f).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        DeckCatalog.symbol(t.optString("icon").ifEmpty { DeckCatalog.symbolOf(a) })
            ?.let { Icon(it, null, Modifier.size(if (big) 40.dp else 26.dp), tint = pal.text) }
        Text(t.optString("label").ifEmpty { DeckCatalog.entry(a)?.name(d.platform)?.let { tr(it) } ?: "" },
            color = pal.text, fontSize = if (big) 14.sp else 12.sp, maxLines = 2, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis)
        s?.optString("text")?.takeIf { it.isNotEmpty() }?.let { Text(it, color = pal.muted, fontSize = 12.sp) }
        if (a.optString("k") == "slider") {
            var x by remember(s) { mutableFloatStateOf(s?.optDouble("value", 0.0)?.toFloat() ?: 0f) }
            Slider(x, { x = it; d.set(id, it) }, valueRange = 0f..100f)
        }
    }
}

/** The tile editor: a label, the function from [DeckCatalog] with its text fields (an app from the
 *  computer's list), the symbol; saved into the layout through [Deck.edit]. */
@Composable
private fun TileEditor(d: Deck, page: JSONObject, t: JSONObject, fresh: Boolean, close: () -> Unit) {
    val id = t.optString("id")
    val cancel = remember(t) { CancelTileEditorAction(fresh, d, close, page, id) }
    var label by remember(t) { mutableStateOf(t.optString("label")) }
    var icon by remember(t) { mutableStateOf(t.optString("icon")) }
    var a by remember(t) { mutableStateOf(t.optJSONObject("action") ?: JSONObject().put("k", "none")) }
    Dialog(onDismissRequest = cancel) {
        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(pal.card).verticalScroll(rememberScrollState()).padding(16.dp)) {
            OutlinedTextField(label, { label = it }, label = { Text(tr("Label")) }, singleLine = true)
            if (a.optString("k") == "app") {
                LaunchedEffect(Unit) { d.askApps() }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (p in d.apps.orEmpty()) FilterChip(a.optString("id") == p.id,
                        { a = JSONObject(a.toString()).put("id", p.id).put("name", p.name) }, { Text(p.name) })
                }
            } else for (k in a.keys().asSequence().filter { it != "k" && it != "what" && a.opt(it) is String }.toList()) {
                OutlinedTextField(a.optString(k), { a = JSONObject(a.toString()).put(k, it) }, label = { Text(k) }, singleLine = true)
            }
            FlowRow {
                for (n in DeckCatalog.SYMBOLS) Icon(DeckCatalog.symbol(n)!!, n, tint = pal.text, modifier = Modifier.size(36.dp)
                    .clip(RoundedCornerShape(8.dp)).background(if (icon == n) pal.accentSoft else Color.Transparent).clickable { icon = n }.padding(6.dp))
            }
            for ((g, name) in DeckCatalog.GROUPS) {
                Text(tr(name), color = pal.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                DeckCatalog.ENTRIES.filter { it.group == g }.forEachIndexed { i, e ->
                    val why = DeckCatalog.available(e, d.caps, d.platform)
                    MacRow(tr(e.name(d.platform)), tr(why ?: e.desc(d.platform)), i == 0, if (why == null) ({ a = e.action() }) else null) {
                        if (DeckCatalog.entry(a) === e) Text("✓", color = pal.accent)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Delete takes the tile off its page, as cancelling a new one does.
                TextButton(onClick = { cancelTileEditor(true, d, close, page, id) }) { Text(tr("Delete"), color = pal.bad) }
                TextButton(onClick = cancel) { Text(tr("Cancel")) }
                TextButton(onClick = {
                    d.edit { l -> tilesOf(l, page.optString("id"))?.let { objs(it) }?.firstOrNull { it.optString("id") == id }
                        ?.put("label", label)?.put("icon", icon)?.put("action", a) }
                    close()
                }) { Text(tr("Save")) }
            }
        }
    }
}

/** Full screen: the page's tiles big, the screen kept on, swipes between pages and spaces, and an
 *  intro card that holds off the tiles until the sheet is first touched. */
@Composable
private fun DeckFull(d: Deck, at: DeckAt, close: () -> Unit) {
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        val view = LocalView.current
        DisposableEffect(view) { view.keepScreenOn = true; KeepScreenOnDispose(view) }
        val touched = remember { mutableStateOf(false) }
        Box(
            Modifier.fillMaxSize().background(pal.content)
                .pointerInput(Unit) { awaitEachGesture { deckFullTouch(touched) } }
                .pointerInput(d.swipePages, d.swipeSpaces) {
                    var sum = Offset.Zero
                    detectDragGestures(onDragStart = { sum = Offset.Zero }, onDragEnd = {
                        at.go(JSONObject().put("what", when {
                            abs(sum.x) > abs(sum.y) -> if (!d.swipePages) "" else if (sum.x < 0) "next" else "prev"
                            !d.swipeSpaces -> ""
                            else -> if (sum.y < 0) "nextspace" else "prevspace"
                        }))
                    }) { c, m -> sum += m; c.consume() }
                }
                .padding(12.dp),
        ) {
            DeckGrid(d, at, true, null, null)
            if (!touched.value) Text(
                tr("Tap a tile to run it, swipe for the other pages. Back leaves full screen."),
                Modifier.align(Alignment.Center).pointerInput(Unit) { deckIntroTouch() }
                    .clip(RoundedCornerShape(16.dp)).background(pal.card).padding(20.dp),
                color = pal.text,
            )
        }
    }
}

/** A zone of a display ({x, y, w, h} as fractions) drawn in a space [w] by [h] wide. */
@Composable
private fun ZoneBox(z: JSONObject, w: Float, h: Float, text: String) {
    Box(
        Modifier.offset((w * z.optDouble("x").toFloat()).dp, (h * z.optDouble("y").toFloat()).dp)
            .size((w * z.optDouble("w").toFloat()).dp, (h * z.optDouble("h").toFloat()).dp)
            .padding(2.dp).clip(RoundedCornerShape(6.dp)).background(pal.accentSoft),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = pal.text, fontSize = 11.sp, maxLines = 1) }
}

/** Snapping the computer's windows: hold a window (tap its row, or drag it up or down onto the
 *  display) and tap a place on the display; the places go out together by Arrange. With nothing
 *  held, a tap arms a place, and the window tapped next goes straight there. */
@Composable
private fun WindowSpace(d: Deck) {
    LaunchedEffect(Unit) { d.askWins() }
    val w = d.wins ?: return
    val displays = objs(w.optJSONArray("displays"))
    var dsp by remember { mutableStateOf(displays.firstOrNull()?.optString("id") ?: "") }
    val shown = displays.firstOrNull { it.optString("id") == dsp } ?: return
    val wins = objs(w.optJSONArray("wins")).filter { it.optString("display") == dsp }
    val held = remember { mutableStateOf<JSONObject?>(null) }
    val picked = remember { mutableStateListOf<JSONObject>() }
    val armed = remember { mutableStateOf<JSONObject?>(null) }
    val dragging = remember { mutableStateOf<Pair<JSONObject, Offset>?>(null) }
    var space by remember { mutableStateOf(Rect.Zero) }
    var tour by remember { mutableStateOf(true) }
    val put = { win: JSONObject, zone: JSONObject ->
        picked.removeAll { it.optLong("wid") == win.optLong("wid") }
        picked.add(JSONObject().put("wid", win.optLong("wid")).put("zone", zone))
        held.value = null
    }
    val zoneAt = { p: Offset -> if (space.contains(p)) snapZone((p.x - space.left) / space.width, (p.y - space.top) / space.height) else null }
    val drop = rememberUpdatedState { win: JSONObject, p: Offset -> zoneAt(p)?.let { put(win, it) }; Unit }
    val name = { wid: Long -> wins.firstOrNull { it.optLong("wid") == wid }?.optString("app") ?: "" }
    MacCard(tr("Windows")) {
        if (displays.size > 1) FlowRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (x in displays) FilterChip(x === shown, { dsp = x.optString("id"); picked.clear(); armed.value = null }, { Text(x.optString("name")) })
        }
        BoxWithConstraints(
            Modifier.padding(12.dp).fillMaxWidth().aspectRatio((shown.optDouble("w", 16.0) / shown.optDouble("h", 10.0)).toFloat())
                .clip(RoundedCornerShape(8.dp)).background(pal.faint)
                .onGloballyPositioned { space = it.boundsInRoot() }
                .pointerInput(held.value, picked.size, WindowSpaceScreenTap(held.value, put, picked.toList(), armed)),
        ) {
            val (bw, bh) = maxWidth.value to maxHeight.value
            for (p in picked) ZoneBox(p.getJSONObject("zone"), bw, bh, name(p.optLong("wid")))
            armed.value?.let { ZoneBox(it, bw, bh, "") }
            dragging.value?.let { (win, p) -> zoneAt(p)?.let { ZoneBox(it, bw, bh, win.optString("app")) } }
            if (tour) Column(
                Modifier.fillMaxSize().pointerInput(Unit, WindowTourHandler).background(pal.card.copy(alpha = 0.92f)).padding(12.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(tr("Tap a window below, then the place for it here. Or tap a place first, then the window."), color = pal.text, fontSize = 13.sp)
                TextButton(onClick = { tour = false }) { Text(tr("OK"), color = pal.accent) }
            }
        }
        for (win in wins) {
            val at = remember(win) { mutableStateOf(Offset.Zero) }
            Box(Modifier.onGloballyPositioned { at.value = it.positionInRoot() }
                .pointerInput(win) { awaitEachGesture { appItemDrag({ held.value = win }, win, at, dragging, drop) } }) {
                MacRow(win.optString("app"), win.optString("title"), onClick = {
                    val z = armed.value
                    if (z != null && picked.isEmpty()) { d.place(win.optLong("wid"), dsp, z); armed.value = null }
                    else held.value = if (held.value === win) null else win
                }) { if (held.value === win) Text("✓", color = pal.accent) }
            }
        }
        if (picked.isNotEmpty()) TextButton(onClick = { d.arrange(dsp, picked.toList()); picked.clear() }, Modifier.padding(start = 8.dp)) {
            Text(tr("Arrange"), color = pal.accent)
        }
    }
}
