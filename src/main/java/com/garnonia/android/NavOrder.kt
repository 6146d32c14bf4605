package com.garnonia.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import org.json.JSONArray
import org.json.JSONObject

/**
 * Configurable navigation: which sections the user sees, in what order, how many tabs sit in the bar, and
 * whether Search is a nav button. The device keeps whatever was set last time.
 */
object NavOrder {
    private const val KEY = "nav.order"
    private const val SEARCH = "nav.search"
    const val MIN_BAR = 2
    const val MAX_BAR = 5

    /** Bumped whenever the saved order, bar count or search button setting changes. */
    val version = mutableIntStateOf(0)

    val open = mutableStateOf(false)

    data class Saved(val order: List<String>, val bar: Int)

    fun load(store: Store): Saved? {
        // Missing, blank or malformed JSON throws inside runCatching and yields null rather than
        // crashing.
        val saved = runCatching {
            val json = JSONObject(store.prefsString(KEY, ""))
            val array = json.getJSONArray("order")
            // Duplicate ids are dropped, so each id gets one rank in sort.
            val order = (0 until array.length()).map { array.getString(it) }.distinct()
            // A missing bar count defaults to 4. Any bar value is clamped into MIN_BAR..MAX_BAR.
            Saved(order, json.optInt("bar", 4).coerceIn(MIN_BAR, MAX_BAR))
        }.getOrNull()
        // An empty saved order counts as nothing saved.
        return saved?.takeIf { it.order.isNotEmpty() }
    }

    /**
     * Persists an order + bar count (clamped to [MIN_BAR]..[MAX_BAR]) locally and bumps [version].
     */
    fun save(store: Store, order: List<String>, bar: Int) {
        store.setPrefsString(KEY, JSONObject().put("order", JSONArray(order)).put("bar", bar.coerceIn(MIN_BAR, MAX_BAR)).toString())
        version.intValue += 1
    }

    fun reset(store: Store) {
        // An empty string fails to parse, so load returns null and sort keeps the given order.
        store.setPrefsString(KEY, "")
        store.setFlag(SEARCH, false)
        version.intValue += 1
    }

    fun searchButton(store: Store): Boolean = store.flag(SEARCH, false)
    fun setSearchButton(store: Store, on: Boolean) {
        store.setFlag(SEARCH, on); version.intValue += 1
    }

    /**
     * Orders [items] by the saved ordering; items missing from it stay right after the item before them.
     * No-op if nothing saved.
     */
    fun <T> sort(store: Store, items: List<T>, id: (T) -> String): List<T> {
        val saved = load(store) ?: return items
        val rank = saved.order.withIndex().associate { it.value to it.index.toDouble() }
        var fallback = -1.0
        return items.map { item ->
            val r = rank[id(item)] ?: (fallback + 0.001)
            fallback = r
            r to item
        }.sortedBy { it.first }.map { it.second }
    }
}
