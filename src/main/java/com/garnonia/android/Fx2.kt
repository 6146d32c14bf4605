package com.garnonia.android

import android.net.Uri
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray

/**
 * fx2 chunk plan: splits a file into ranges and hashes the list of range hashes.
 */
object Fx2 {
    private const val RANGES = 4
    private const val ALIGN = 1L shl 20
    private const val ONE_RANGE_MAX: Long = 8L shl 20

    data class Range(val i: Int, val off: Long, val len: Long)

    // A file small enough to put in one go gets one range. Otherwise at most four, aligned to the MiB.
    fun plan(size: Long): List<Range> {
        if (size <= ONE_RANGE_MAX) return listOf(Range(0, 0, size))
        val stride = (size + RANGES * ALIGN - 1) / (RANGES * ALIGN) * ALIGN
        val out = ArrayList<Range>()
        var off = 0L
        while (off < size) {
            out.add(Range(out.size, off, minOf(stride, size - off)))
            off += stride
        }
        return out
    }

    fun path(id: String, r: Range, total: Long) =
        "/garnonia/fx2/${Uri.encode(id)}" + "?i=" + "${r.i}&off=${r.off}&len=${r.len}&total=$total"

    fun joined(hashes: List<String>): String =
        hex(MessageDigest.getInstance("SHA-256").digest(hashes.joinToString(",").toByteArray(Charsets.US_ASCII)))

    // Whether `theirs` holds the same hashes as `ours`, in the same order (theirs compared lowercased).
    fun same(theirs: JSONArray?, ours: List<String>): Boolean {
        if (theirs == null || theirs.length() != ours.size) return false
        for (i in ours.indices) {
            val h = theirs.optString(i)
            if (h.lowercase(Locale.ROOT) != ours[i]) return false
        }
        return true
    }
}
