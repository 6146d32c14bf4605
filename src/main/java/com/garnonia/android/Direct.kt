package com.garnonia.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Wi-Fi Direct: host or join a P2P group, blocking until it is up or fails.
 */
class Direct(private val ctx: Context) {

    private val mgr = ctx.getSystemService(WifiP2pManager::class.java)
    private val ch by lazy { mgr?.initialize(ctx, Looper.getMainLooper(), null) }
    private val wifi get() = ctx.applicationContext.getSystemService(WifiManager::class.java)

    /** Is the permission from [permission] granted? */
    fun allowed() =
        ctx.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED

    /** Is there a radio that does Wi-Fi Direct here? */
    fun supported() =
        mgr != null && ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)

    fun can() = supported() && allowed()

    /** Runs one P2P call and waits up to 10 s; returns null on success, else the error. */
    private fun await(what: String, call: (WifiP2pManager.ActionListener) -> Unit): String? {
        val done = CountDownLatch(1)
        // Stays "timed out" unless a callback lands within the wait, so a silent call reads as a
        // failure rather than success.
        var err: String? = "timed out"
        call(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                err = null
                done.countDown()
            }
            override fun onFailure(reason: Int) {
                err = when (reason) {
                    // Reason codes follow WifiP2pManager: 1 is P2P_UNSUPPORTED, 2 is BUSY;
                    // anything else is reported by number.
                    1 -> "not supported"; 2 -> "busy"; else -> "error $reason"
                }
                done.countDown()
            }
        })
        // Callbacks come on the main looper, so calling this from the main thread would stall the
        // full 10 s and report a timeout.
        done.await(10, TimeUnit.SECONDS)
        if (err != null) Log.i("GarnoNia", "direct: $what: $err")
        return err
    }

    private fun groupUp(wantOwner: Boolean): Boolean {
        val done = CountDownLatch(1)
        var up = false
        val c = ch ?: return false
        mgr?.requestConnectionInfo(c) { info ->
            up = info != null && info.groupFormed && info.isGroupOwner == wantOwner
            done.countDown()
        }
        // On timeout the result stays false and the caller simply polls again.
        done.await(3, TimeUnit.SECONDS)
        return up
    }

    /**
     * Make sure Wi-Fi itself is on before asking for a group. If it is off, tell
     * the user and wait for it to come on; give up with an error otherwise.
     */
    private fun ensureWifi(name: String) {
        if (wifi?.isWifiEnabled == true) return
        Log.i("GarnoNia", "direct: Wi-Fi is off, asking for it")
        Notify.wifiOff(ctx, name)
        // 90 polls of 500 ms make roughly 45 s before giving up.
        repeat(90) {                    // wait up to ~45 s
            if (wifi?.isWifiEnabled == true) {
                Notify.cancelWifiOff(ctx)
                // Waits 1.5 s after Wi-Fi reports on, giving the radio time before P2P calls are
                // made.
                Thread.sleep(1500)
                return
            }
            Thread.sleep(500)
        }
        Notify.cancelWifiOff(ctx)
        throw Exception("Wi-Fi is off on the phone")
    }

    // Group config with an explicit network name and passphrase; the band is
    // 2.4 GHz when band2 is set, otherwise left to the group owner.
    private fun config(ssid: String, pass: String, band2: Boolean = false): WifiP2pConfig =
        WifiP2pConfig.Builder()
            .setNetworkName(ssid)
            .setPassphrase(pass)
            .enablePersistentMode(false)
            .setGroupOperatingBand(if (band2) WifiP2pConfig.GROUP_OWNER_BAND_2GHZ else WifiP2pConfig.GROUP_OWNER_BAND_AUTO)
            .build()

    /** The phone hosts the group as its owner, under the given SSID and passphrase. */
    fun host(ssid: String, pass: String, name: String = "The computer", band2: Boolean = false) {
        // Support is checked first so a missing radio is reported before a missing permission.
        if (!can()) throw Exception(if (!supported()) "no Wi-Fi Direct" else "Nearby devices not allowed")
        ensureWifi(name)
        // Clear any stale group first.
        await("remove") { mgr!!.removeGroup(ch!!, it) }
        // "busy" is retried a few times before giving up.
        var err: String? = null
        // Up to six create attempts, 1.5 s apart, only while the answer is "busy"; any other error
        // stops at once.
        for (attempt in 0..5) {
            err = await("create") { mgr!!.createGroup(ch!!, config(ssid, pass, band2), it) }
            if (err != "busy") break
            Thread.sleep(1500)
        }
        if (err != null) throw Exception(err)
        // 30 polls of 500 ms plus each info wait, so at least ~15 s for the group to form.
        repeat(30) {
            if (groupUp(wantOwner = true)) return
            Thread.sleep(500)
        }
        throw Exception("the group didn’t start")
    }

    /** Joins an existing group by its SSID. */
    fun join(ssid: String, pass: String, name: String = "The computer") {
        if (!can()) throw Exception(if (!supported()) "no Wi-Fi Direct" else "Nearby devices not allowed")
        ensureWifi(name)
        await("remove") { mgr!!.removeGroup(ch!!, it) }             // leave any stale group
        val err = await("connect") { mgr!!.connect(ch!!, config(ssid, pass), it) }
        if (err != null) throw Exception(err)
        repeat(60) {                                                // wait up to ~30 s
            if (groupUp(wantOwner = false)) return
            Thread.sleep(500)
        }
        // Withdraws the pending connect so the radio is not left negotiating after the failure.
        await("cancel") { mgr!!.cancelConnect(ch!!, it) }
        throw Exception("couldn’t join $ssid")
    }

    /** Tear the group down so it isn't left dangling after the session. */
    fun stop() {
        // Without support or permission there is nothing to remove, and mgr could be null.
        if (!can()) return
        await("remove") { mgr!!.removeGroup(ch!!, it) }
    }

    companion object {
        // NEARBY_WIFI_DEVICES exists from Android 13; older releases use location.
        fun permission() =
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
    }
}
