// The phone's network parts that Robolectric lacks, as plain stand-ins. Its Wi-Fi Direct radio (P2p, a shadow of
// WifiP2pManager; Robolectric's reports every call done and never forms a group): the group it creates, as its
// owner, forms at once, and the one it connects to forms when the stand-in computer (Computer.kt) hosts it under
// that name and passphrase; requestConnectionInfo tells what the phone is in, removeGroup leaves or ends it, and
// cancelConnect withdraws a connect that never formed. Air is the air between it and the computer's radio: the
// groups on it and who is in each. A group's network is the start command's namespace's 192.168.49.1
// (tools/netns/lan/java), answered by the computer only while the group is up. And the Tailscale app's interface
// (tailnet on|off): the phone's tailnet address on an interface of the namespace that is up, as the app's tun0 has it.
package com.garnonia.stub

import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/** The air between the phone's Wi-Fi Direct radio and the stand-in computer's. */
object Air {
    /** A group: its name and passphrase, its owner, and who is in it (the phone, and the computer that joined or hosts it). */
    class Group(val ssid: String, val pass: String, val phoneOwns: Boolean, @Volatile var pc: Computer? = null) {
        @Volatile var phone = phoneOwns
        val up get() = phone && pc != null
    }
    val groups = CopyOnWriteArrayList<Group>()
    /** The group ends: its owner took it down, or (as the stand-in computer does) the phone left the one it hosts. */
    fun end(g: Group) { groups.remove(g); g.phone = false; g.pc?.left(g) }
}

/** The phone's Wi-Fi Direct radio. Answers come on the channel's looper, as the system's do. */
@Implements(WifiP2pManager::class)
class P2p : ShadowWifiP2pManager() {
    /**
     * All channels share this one handler, set by the latest initialize. On a phone, each
     * channel's answers come on its own looper.
     */
    private lateinit var looper: Handler
    /** The group the phone owns or is in, while it is. */
    @Volatile private var mine: Air.Group? = null
    private val inOne get() = mine?.takeIf { it.phone } != null

    @Implementation override fun initialize(c: android.content.Context, l: Looper, cl: WifiP2pManager.ChannelListener?): WifiP2pManager.Channel =
        super.initialize(c, l, cl).also { looper = Handler(l) }

    private fun answer(l: WifiP2pManager.ActionListener?, failure: Int? = null) {
        looper.post { if (failure == null) l?.onSuccess() else l?.onFailure(failure) }
    }

    @Implementation override fun createGroup(c: WifiP2pManager.Channel, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
        if (inOne) return answer(l, WifiP2pManager.BUSY)
        mine = Air.Group(config.networkName, config.passphrase, true).also { Air.groups.add(it) }
        println("wifi-direct: the phone hosts ${config.networkName}")
        answer(l)
    }

    /** Joins the group of that name and passphrase if one is on the air; one that isn't never forms. */
    @Implementation override fun connect(c: WifiP2pManager.Channel, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
        if (inOne) return answer(l, WifiP2pManager.BUSY)
        Air.groups.firstOrNull { !it.phoneOwns && it.ssid == config.networkName && it.pass == config.passphrase }?.let { g ->
            g.phone = true; mine = g
            println("wifi-direct: the phone joined ${g.ssid}")
        }
        answer(l)
    }

    @Implementation fun cancelConnect(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = answer(l)

    @Implementation override fun removeGroup(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) {
        val g = mine ?: return answer(l, WifiP2pManager.ERROR)
        mine = null
        println("wifi-direct: the phone left ${g.ssid}")
        Air.end(g)
        answer(l)
    }

    @Implementation override fun requestConnectionInfo(c: WifiP2pManager.Channel, l: WifiP2pManager.ConnectionInfoListener?) {
        val g = mine?.takeIf { it.phone }
        val info = WifiP2pInfo().apply { groupFormed = g != null; isGroupOwner = g?.phoneOwns == true; groupOwnerAddress = g?.let { InetAddress.getByName(Computer.GROUP) } }
        looper.post { l?.onConnectionInfoAvailable(info) }
    }
}

/** The Tailscale app's interface on the phone: on, an interface that is up carries the phone's tailnet address, off, none
 *  does. Here the interface is lo, since a tun device that no app holds open (as the Tailscale app holds tun0) has no carrier. */
object Tailscale {
    const val ADDRESS = "100.101.47.2"
    fun on(on: Boolean) {
        val p = ProcessBuilder("ip", "addr", if (on) "add" else "del", "$ADDRESS/32", "dev", "lo").redirectErrorStream(true).start()
        val said = p.inputStream.bufferedReader().readText().trim()
        println(if (p.waitFor() != 0) "tailnet: $said" else "tailnet: the phone's Tailscale is ${if (on) "on, at $ADDRESS" else "off"}")
    }
}
