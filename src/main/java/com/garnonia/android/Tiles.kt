package com.garnonia.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Overview canvas layout: an ordered list of tiles packed onto a fixed-row grid that
 * grows to the right. Pure data + packing, no Compose.
 * Stored as one JSON string under the "overview.tiles" pref.
 *
 * Tile ids include the Overview surfaces ("screen", "files", "touchpad", "voice") and pinned
 * deck pages ("deck:<id>"). Sizes are "s" (1×1), "w" (2×1) or "b" (2×2). rows is 1…[MAX_ROWS].
 */
object Tiles {
    const val MAX_ROWS = 8
    data class Item(val id: String, val size: String)
    data class Layout(val rows: Int, val items: List<Item>)
    /** A packed tile: grid cols [col,col+w) × rows [row,row+h). */
    data class Placed(val item: Item, val col: Int, val row: Int, val w: Int, val h: Int)

    private const val KEY = "overview.tiles"

    fun load(store: Store): Layout {
        return try {
            // A blank or malformed pref throws here or below and falls back to DEFAULT, so reset()
            // restores the default layout.
            val j = JSONObject(store.prefsString(KEY, ""))
            val a = j.getJSONArray("items")
            val rows = j.optInt("rows", 1).coerceIn(1, MAX_ROWS)
            val items = (0 until a.length()).map { a.getJSONObject(it) }
                .map { o ->
                    val size = o.optString("s", "s").let { if (it in listOf("s", "w", "b")) it else "s" }
                    Item(o.getString("id"), size)
                }
                .distinctBy { it.id }
            Layout(rows, items)
        } catch (_: Throwable) {
            DEFAULT
        }
    }

    fun save(store: Store, l: Layout) {
        val arr = JSONArray(
            l.items.map { JSONObject().put("id", it.id).put("s", it.size) }
        )
        store.setPrefsString(KEY, JSONObject().put("rows", l.rows).put("items", arr).toString())
    }

    fun reset(store: Store) = store.setPrefsString(KEY, "")

    fun has(store: Store, id: String) = load(store).items.any { it.id == id }

    /** Enable or disable a tile, appending it at the end of the packing order when shown. */
    fun set(store: Store, id: String, on: Boolean) {
        val l = load(store)
        val present = l.items.any { it.id == id }
        // New tiles start small and go last, so existing tiles keep their packed spots.
        if (on && !present) save(store, l.copy(items = l.items + Item(id, "s")))
        else if (!on && present) save(store, l.copy(items = l.items.filterNot { it.id == id }))
    }

    // --- pinned deck shortcuts -------------------------------------------------
    //
    // A deck page can be pinned to the Overview canvas as its own tile ("deck:<id>").
    // These two helpers keep the deck code from bouncing between deck ids and tile ids:
    // the tile id is just "deck:" plus the page's id, and packing/sizing treat it like
    // any other tile.

    /** Whether a deck page has a shortcut on the canvas. */
    fun pinned(store: Store, pageId: String) = has(store, "deck:$pageId")

    /** Pin or unpin a deck page (no-op when already in that state). */
    fun pin(store: Store, pageId: String, on: Boolean) = set(store, "deck:$pageId", on)

    /**
     * Pack [items] into a grid that grows to the RIGHT: scan column by column, each column
     * top-to-bottom, and put every item at the first spot where all its cells are free. A "b"
     * tile is only 2 rows tall when [rows] is at least 2. Returns each item with the cell rect
     * it occupies.
     */
    fun pack(items: List<Item>, rows: Int): List<Placed> {
        val used = HashSet<Pair<Int, Int>>()
        val out = ArrayList<Placed>(items.size)
        for (item in items) {
            val w = if (item.size == "s") 1 else 2
            // With rows = 1 a "b" tile packs as 2×1, the same footprint as "w".
            val h = if (item.size == "b" && rows >= 2) 2 else 1
            var col = 0
            var placed: Pair<Int, Int>? = null
            while (placed == null) {
                // rows - h is never negative because h is 2 only when rows >= 2, so every column
                // offers at least one row.
                for (row in 0..(rows - h)) {
                    val fits = (0 until w).all { dc ->
                        (0 until h).all { dr -> (col + dc to row + dr) !in used }
                    }
                    if (fits) {
                        placed = col to row
                        break
                    }
                }
                // A column with no free spot moves the search right; the grid has no width limit,
                // so this loop always ends.
                if (placed == null) col++
            }
            val (c, r) = placed!!
            // Example: a "b" at (0,0) with rows = 2 marks (0,0), (0,1), (1,0) and (1,1) before the
            // next item is placed.
            for (dc in 0 until w) for (dr in 0 until h) used.add(c + dc to r + dr)
            out.add(Placed(item, c, r, w, h))
        }
        return out
    }

    val DEFAULT = Layout(
        1,
        listOf(
            Item("screen", "s"),
            Item("voice", "s"),
            Item("touchpad", "s"),
            Item("files", "s"),
        )
    )
}
