package com.garnonia.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * A paired computer and the stored fields used to reconnect to it.
 */
data class Host(
    val id: String,
    var name: String,
    val os: String,
    var address: String,
    var port: Int,
    /** The server fingerprint stored at pairing. */
    val fp: String,
    /** Credential for reconnects. */
    val token: String,
    var lastSeen: Long,
    /** Tailnet addresses for this host; only serialized when non-empty. */
    var tail: List<String> = emptyList(),
) {
    /**
     * Always writes every field except tail, so the object reads back through from() without
     * needing its defaults.
     */
    fun json(): JSONObject =
        JSONObject().put("id", id).put("name", name).put("os", os).put("address", address)
            .put("port", port).put("fp", fp).put("token", token).put("lastSeen", lastSeen).apply {
                // An empty tail is omitted rather than written as [], so from() sees no array and
                // passes null to Tailnet.clean.
                if (tail.isNotEmpty()) put("tail", JSONArray(tail))
            }

    companion object {
        /**
         * id, fp and token use getString, so a record lacking any of them throws; other fields
         * fall back to defaults, lastSeen to 0.
         */
        fun from(o: JSONObject) = Host(
            id = o.getString("id"),
            name = o.optString("name", "Mac"),
            os = o.optString("os", "mac"),
            address = o.optString("address"),
            port = o.optInt("port", 47800),
            fp = o.getString("fp"),
            token = o.getString("token"),
            lastSeen = o.optLong("lastSeen"),
            tail = Tailnet.clean(o.optJSONArray("tail")),
        )
    }
}
