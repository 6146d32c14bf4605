package com.garnonia.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the phone remembers, kept in the "garnonia" shared preferences:
 * its id and name, the known hosts, flags and settings, and per-peer pairing material.
 */
class Store(private val ctx: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app, which matters because pairing
     * material for each peer is stored here.
     */
    private val prefs = ctx.getSharedPreferences("garnonia", Context.MODE_PRIVATE)

    /** The id this phone wears. Minted once and kept in the preferences. */
    val deviceId: String = prefs.getString("deviceId", null)
        ?: Proto.randomHex(16).also { prefs.edit().putString("deviceId", it).apply() }

    /** The phone's name. A user rename wins; otherwise the name the user gave the
     *  phone (Settings → About → Device name) unless it is just the model, then the
     *  Bluetooth name, then the marketing name, then the model. */
    val deviceName: String get() = prefs.getString("deviceName", null)?.takeIf { it.isNotBlank() }
        // Settings.Global "device_name" is the name the user chose in
        // Settings → About → Device name.
        ?: Settings.Global.getString(ctx.contentResolver, "device_name")
            ?.takeIf { it.isNotBlank() && it != Build.MODEL }
        // Reading the Bluetooth name may throw; treat that as no name.
        ?: runCatching { Settings.Secure.getString(ctx.contentResolver, "bluetooth_name") }
            .getOrNull()?.takeIf { it.isNotBlank() }
        ?: marketName()
        ?: Build.MODEL

    /** "Samsung Galaxy S24", not "SM-S921B". Android has no API for the marketing name,
     *  so read the system properties it lives under. */
    private fun marketName(): String? = runCatching {
        // SystemProperties is hidden, so it is reached by reflection; any failure along the way
        // makes marketName return null.
        @Suppress("PrivateApi")
        val get = Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
        // Properties are tried in this order, and an unset one reads as an empty string, so the
        // first non-blank value wins.
        listOf("ro.product.marketname", "ro.product.vendor.marketname", "ro.config.marketing_name")
            .map { get.invoke(null, it) as String }
            .firstOrNull { it.isNotBlank() }
    }.getOrNull()

    /**
     * Names are trimmed and capped at 64 characters; an empty result is ignored by deviceName,
     * which falls back to the system names.
     */
    fun setDeviceName(name: String) =
        prefs.edit().putString("deviceName", name.trim().take(64)).apply()

    /**
     * A missing key parses as "[]", and corrupt JSON or a bad entry yields an empty list rather
     * than a crash, so one broken host drops the whole list.
     */
    fun hosts(key: String = "hosts"): List<Host> = try {
        val a = JSONArray(prefs.getString(key, "[]"))
        (0 until a.length()).map { Host.from(a.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }

    /**
     * The whole list is rewritten every time; apply() writes asynchronously, and a later read in
     * this process already sees the new value.
     */
    fun saveHosts(list: List<Host>, key: String = "hosts") =
        prefs.edit().putString(key, jsonArray(list.map { it.json() }).toString()).apply()

    /** Insert or refresh one host, keeping the newest first. */
    fun putHost(h: Host, key: String = "hosts") {
        // Removing the old copy first means a host id appears at most once, and the refreshed
        // entry moves to the front.
        val rest = hosts(key).filter { it.id != h.id }
        saveHosts(listOf(h) + rest, key)
    }

    /** Forget one host. */
    fun forgetHost(id: String, key: String = "hosts") =
        saveHosts(hosts(key).filter { it.id != id }, key)

    fun flag(key: String, d: Boolean) = prefs.getBoolean(key, d)
    fun setFlag(key: String, on: Boolean) = prefs.edit().putBoolean(key, on).apply()
    fun prefsString(key: String, default: String) = prefs.getString(key, default) ?: default
    fun setPrefsString(key: String, v: String) = prefs.edit().putString(key, v).apply()
    /**
     * A missing set reads as empty. The returned set must not be modified in place; changes go
     * through setPrefsSet.
     */
    fun prefsSet(key: String) = prefs.getStringSet(key, emptySet()) ?: emptySet()
    fun setPrefsSet(key: String, v: Set<String>) = prefs.edit().putStringSet(key, v).apply()

    /** The pairing material for one peer, or null when none is stored or it does not parse. */
    fun pairSync(hostId: String): JSONObject? =
        prefs.getString("sync.$hostId", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Store the pairing material for one peer. */
    fun setPairSync(hostId: String, v: JSONObject) =
        prefs.edit().putString("sync.$hostId", v.toString()).apply()
}
