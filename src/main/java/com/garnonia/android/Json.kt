package com.garnonia.android

import org.json.JSONArray
import org.json.JSONObject

/** A message for the link: "t" is the type, then the pairs in order. A null value leaves its key out. */
fun msg(type: String, vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().put("t", type).apply { for ((k, v) in pairs) put(k, v) }

/** A string field from the wire: "" when absent, trimmed, cut to [max] characters. */
fun str(m: JSONObject, key: String, max: Int): String = m.optString(key).trim().take(max)

/** The objects of an array, skipping anything that is not an object; empty for null. */
fun objs(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

fun jsonArray(c: Collection<*>): JSONArray = JSONArray(c)

/** Lowercase hex, two characters a byte. */
fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
