package com.garnonia.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.text.Normalizer

/**
 * Search over app pages and settings texts, ranked by word overlap.
 *
 * Every document is tokenized into its own words; a document qualifies iff
 * at least 50% of the query's weight is present in it (60% for queries of
 * three or more words), where light words weigh 0.4. Qualified documents
 * sort by score, ties by their order in the input list.
 */
object Search {
    /** One search result row. */
    class Item(
        val en: String,
        val title: String,
        val k: String,
        val page: String,
        val dir: String,
        val where: String,
        val isPage: Boolean,
    )

    /** The search modal's visibility. */
    val open = mutableStateOf(false)

    private val SPLIT = Regex("[^\\p{L}\\p{N}]+")
    private val MARKS = Regex("\\p{Mn}+")

    private class Tok(val raw: String, val w: String)

    /** Lowercases, strips diacritics, splits on non-letter/digit runs, drops
     *  stop words unless [keepStop], and maps each word through
     *  [SearchIndex.SYN] with a trailing plural "s" removed. */
    private fun tokens(s: String, keepStop: Boolean = false): List<Tok> =
        SPLIT.split(MARKS.replace(Normalizer.normalize(s.lowercase(), Normalizer.Form.NFKD), ""))
            .filter { it.isNotEmpty() && (keepStop || it !in SearchIndex.STOP) }
            .map { tok ->
                val g = SearchIndex.SYN[tok] ?: tok
                // Plural stripping skips short words and "ss" endings: "files" gives "file", while
                // "class" and "bus" stay as they are.
                val singular = if (g.length > 3 && g.endsWith("s") && !g.endsWith("ss")) g.dropLast(1) else g
                // The synonym table is applied again, so a plural form can still reach a synonym
                // of its singular.
                Tok(tok, SearchIndex.SYN[singular] ?: singular)
            }
            .toList()

    /** Destination direction the query names ("c2p" or "p2c"), or "" when
     *  it names none or is ambiguous. */
    private fun direction(q: String): String {
        // Stop words are kept here because words such as "to" must stay next to the side they
        // point at; articles are dropped, so "to the phone" reads as "to phone".
        val toks = tokens(q, keepStop = true).map { it.w }.filter { it !in SearchIndex.ARTICLES }
        val hits = toks.mapIndexedNotNull { i, w ->
            val side = when (w) { "computer" -> 'c'; "phone" -> 'p'; else -> null } ?: return@mapIndexedNotNull null
            // A side counts as a target when the word right before it is in TO: "to phone" gives
            // ('p', true).
            side to (i > 0 && toks[i - 1] in SearchIndex.TO)
        }
        if (hits.isEmpty()) return ""
        if (hits.size == 1) {
            val (side, to) = hits[0]
            // One side named: "to phone" gives c2p, while a bare "phone" is read as the source,
            // p2c.
            return when { to -> if (side == 'p') "c2p" else "p2c"; side == 'p' -> "p2c"; else -> "c2p" }
        }
        val src = hits[0].first
        // Two or more mentions: if all name the same side the answer is "", otherwise the first
        // named side is the source.
        return if (hits.all { it.first == src }) "" else if (src == 'c') "c2p" else "p2c"
    }

    /**
     * Matches query tokens against each document's own words: an exact word
     * counts fully, a prefix hit 70%, a stem hit 50%. Qualified documents get
     * a small direction and title-prefix nudge, then sort by score and order.
     */
    fun match(q: String, items: List<Item>): List<Item> {
        // Duplicate normalized words are dropped, so repeating a word never raises its weight.
        val qt = tokens(q).distinctBy { it.w }
        if (qt.isEmpty()) return emptyList()
        val qAll = qt.map { it.w }
        val dir = direction(q)

        return items.withIndex().mapNotNull { (idx, item) ->
            val toks = tokens(item.en) + tokens(item.k) + tokens(item.title) + tokens(item.where)
            val dw = toks.map { it.w }.toSet()
            // Raw forms are added so that affix and stem hits also match words before synonym
            // mapping.
            val dr = dw + toks.map { it.raw }
            var score = 0.0
            var total = 0.0
            for (t in qt) {
                val fw = if (t.w in SearchIndex.LIGHT) 0.4 else 1.0
                total += fw
                if (t.w in dw) { score += fw; continue }
                val affix = if (t.raw.length >= 2)
                    // Single-letter query words never score a prefix hit, because almost every
                    // word would match.
                    dr.any { it.startsWith(t.raw) || it.startsWith(t.w) } else false
                if (affix) { score += 0.7 * fw; continue }
                // Stem hit: the query word starts with a document word of 4 or more letters, as
                // "settings" containing "sett".
                val stem = t.w.length >= 4 && dr.any { it.length >= 4 && t.w.startsWith(it) }
                if (stem) score += 0.5 * fw
            }
            val threshold = if (qAll.size >= 3) 0.60 else 0.50
            // Worked example: two full-weight words, one exact and one prefix hit, give 1.7 / 2 =
            // 0.85, which passes 0.50.
            val cov = score / total
            if (cov < threshold) return@mapNotNull null
            // Only qualified documents are nudged: direction ±0.3, title prefix +0.2.
            val title = tokens(item.title).joinToString(" ") { t -> t.w }
            val nudge = (if (dir.isNotEmpty() && item.dir.isNotEmpty())
                (if (item.dir == dir) 0.3 else -0.3) else 0.0) +
                (if (title.startsWith(qAll.joinToString(" "))) 0.2 else 0.0)
            // The input index is kept so that equal scores keep the list order.
            Triple(item, cov + nudge, idx)
        }.sortedWith(compareByDescending<Triple<Item, Double, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
    }

    /**
     * Builds the searchable items: one per page in [pages] (id to title),
     * plus every [SearchIndex] entry whose page is among them, tagged with
     * that page's translated title.
     */
    fun items(pages: List<Pair<String, String>>): List<Item> {
        val map = pages.toMap()
        // Page rows reuse the untranslated title as their English text and have no direction or
        // parent location.
        return pages.map { (k, title) -> Item(title, tr(title), k, k, "", "", isPage = true) } +
            SearchIndex.ENTRIES.filter { it.page in map }.map {
                Item(it.en, it.title(), it.k, it.page, it.dir, tr(map[it.page].orEmpty()), isPage = false)
            }
    }
}
