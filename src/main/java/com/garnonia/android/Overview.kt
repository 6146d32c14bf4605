package com.garnonia.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The page a tile opens: the surfaces by name, a pinned deck page on the Deck. */
private fun tabOf(id: String): Tab = when {
    id.startsWith("deck:") -> Tab.Deck
    id == "touchpad" -> Tab.Remote
    id == "voice" -> Tab.Sound
    id == "clipHistory" -> Tab.Clipboard
    id == "notifHistory" -> Tab.Notifications
    else -> Tab.entries.firstOrNull { it.name.lowercase() == id } ?: Tab.Overview
}

/** The Overview: the pinned tiles packed by [Tiles]; a tap opens a tile's page, a long press sizes,
 *  moves or takes off the tile, the surfaces left off can be put back, the rows set, and the layout can be reset. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OverviewPage(core: Core, v: Int, open: (String) -> Unit) {
    // Every change bumps v, which loads the tiles again.
    val l = remember(v) { Tiles.load(core.store) }
    val pin = { id: String, on: Boolean -> Tiles.set(core.store, id, on); core.changed() }
    val put = { items: List<Tiles.Item> -> Tiles.save(core.store, l.copy(items = items)); core.changed() }
    var menu by remember { mutableStateOf<String?>(null) }   // the tile long pressed
    val cell = 88.dp
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp)) {
        PageHead(tr("Overview"), "")
        val placed = Tiles.pack(l.items, l.rows)
        Box(Modifier.horizontalScroll(rememberScrollState()).size(cell * (placed.maxOfOrNull { it.col + it.w } ?: 0), cell * l.rows)) {
            for (p in placed) {
                val id = p.item.id
                val tab = tabOf(id)
                // A pinned deck page is named after the page, when the deck still has it.
                val name = if (!id.startsWith("deck:")) tr(tab.title) else core.deck.spaces
                    .flatMap { objs(it.optJSONArray("pages")) }.firstOrNull { "deck:" + it.optString("id") == id }
                    ?.optString("name") ?: tr(tab.title)
                Column(
                    Modifier.offset(cell * p.col, cell * p.row).size(cell * p.w, cell * p.h).padding(4.dp)
                        .clip(RoundedCornerShape(16.dp)).background(pal.card)
                        .combinedClickable(onLongClick = { menu = id }) {
                            if (id.startsWith("deck:")) deckGo = id.removePrefix("deck:")
                            open(tab.name)
                        }
                        .padding(10.dp),
                ) {
                    Tile(tab.icon, tab.colors)
                    Spacer(Modifier.weight(1f))
                    Text(name, color = pal.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    DropdownMenu(menu == id, { menu = null }) {
                        val at = l.items.indexOfFirst { it.id == id }
                        val move = { to: Int -> put(l.items.toMutableList().apply { add(to, removeAt(at)) }) }
                        for ((s, label) in listOf("s" to tr("Small"), "w" to tr("Wide"), "b" to tr("Big")))
                            DropdownMenuItem({ Text(label) }, { menu = null; put(l.items.map { if (it.id == id) it.copy(size = s) else it }) })
                        if (at > 0) DropdownMenuItem({ Text(tr("Move earlier")) }, { menu = null; move(at - 1) })
                        if (at < l.items.lastIndex) DropdownMenuItem({ Text(tr("Move later")) }, { menu = null; move(at + 1) })
                        DropdownMenuItem({ Text(tr("Remove"), color = pal.bad) }, { menu = null; pin(id, false) })
                    }
                }
            }
        }
        FlowRow {
            for (id in Tiles.DEFAULT.items.map { it.id }.filter { d -> l.items.none { it.id == d } })
                TextButton(onClick = { pin(id, true) }) { Text("+ " + tr(tabOf(id).title), color = pal.accent) }
            // The rows the tiles pack into, 1 to MAX_ROWS and round again: a Big tile stands two tall from 2.
            TextButton({ Tiles.save(core.store, l.copy(rows = l.rows % Tiles.MAX_ROWS + 1)); core.changed() }) {
                Text(tr("Rows: {n}", "n" to l.rows), color = pal.accent)
            }
            TextButton(
                onClick = { Tiles.reset(core.store); core.changed() },
                content = label<@Composable RowScope.() -> Unit>(TilesLabels.resetLabel),
            )
        }
    }
}
