package com.garnonia.android

import androidx.compose.runtime.Composable
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONArray

/**
 * Tailscale addresses: IPv4 in 100.64.0.0/10, IPv6 under fd7a:115c:a1e0:.
 */
object Tailnet {
    /**
     * At most two peer-supplied addresses are kept, which is enough for one IPv4 and one IPv6.
     */
    private const val MAX = 2
    fun isTailnet(a: String): Boolean = Regex("""^100\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").find(a)?.let {
            val (o, b, c) = it.destructured
            o.toInt() in 64..127 && b.toInt() <= 255 && c.toInt() <= 255
        } ?: a.lowercase().startsWith("fd7a:115c:a1e0:")

    /** Sanitised, de-duplicated, capped — from peer-supplied JSON. */
    fun clean(a: JSONArray?): List<String> {
        // Entries that are not strings become empty strings under optString and are then dropped
        // by the filter.
        if (a == null) return emptyList()
        return (0 until a.length()).map { a.optString(it) }.filter(::isTailnet).distinct().take(MAX)
    }

    /** Best-effort: does any interface that is up carry a Tailnet address? */
    fun onIt(): Boolean = runCatching {
        (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()).any { nif ->
            nif.isUp && Collections.list(nif.inetAddresses).any { addr ->
                isTailnet(addr.hostAddress?.substringBefore('%') ?: "")
            }
        }
    }.getOrDefault(false)

    /** The address Auto tries for a host: IPv4 preferred, else the first on record. */
    fun address(h: Host): String? =
        h.tail.firstOrNull { !it.contains(':') } ?: h.tail.firstOrNull()
}

/** The "Tailscale" card: the Connect-through-Tailscale switch, a setup guide, and a badge for
 *  whether this phone is currently on Tailscale. */
@Composable
fun TailscaleCard(core: Core, v: Int) {
    MacCard("Tailscale") {
        SwitchRow(
            tr("Connect through Tailscale"),
            if (core.tailscale) tr("When the computer isn’t on this network, Connect tries its Tailscale address")
            else tr("Off: only this network, Bluetooth and the cable"),
            core.tailscale,
            true,
        ) { core.tailscale = it }
        MacRow(
            tr("How to set it up"),
            tr("1. Install Tailscale on this phone and on the computer, and sign in to the same account on both. 2. Pair them once here, on the same Wi-Fi (or type the computer’s Tailscale address, 100.x.y.z, in Pair by address). 3. Away from that Wi-Fi, keep Tailscale on and tap Connect: GarnoNia reaches the computer through it, even over mobile data."),
        )
        // Tailnet.onIt() is read on each recomposition; v is never read here.
        MacRow(tr("This phone"), if (Tailnet.onIt()) tr("On Tailscale") else tr("Not on Tailscale now"))
    }
}
