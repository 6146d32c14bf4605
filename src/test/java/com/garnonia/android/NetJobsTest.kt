package com.garnonia.android

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic as Chr
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 23 and 24: a faster Wi-Fi link for a Bluetooth session, and the link over Bluetooth LE both ways. */
@RunWith(RobolectricTestRunner::class)
class NetJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core
    @Before fun up() { core = freshCore(app) }
    @After fun down() = endCore(core)

    /** The phone's Bluetooth, switched on. */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter.also { shadowOf(it).setEnabled(true) }

    /** Wi-Fi Direct works here, and the group the radio forms has this phone as its owner or not. */
    private fun p2p(owner: Boolean) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // This reflection reads the lazy ch property through its ch$delegate field; reading value
        // creates the channel, so the connection info below is set on the same channel Direct
        // uses.
        val ch = (Direct::class.java.getDeclaredField("ch\$delegate").apply { isAccessible = true }.get(core.net.direct) as Lazy<*>).value
        // A formed group whose owner is this phone or not, as asked.
        shadowOf(app.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(ch as WifiP2pManager.Channel,
            WifiP2pInfo().apply { groupFormed = true; isGroupOwner = owner })
    }

    /**
     * The id "pc-b" must match the id the Bluetooth tests send in INFO and hello.
     */
    private fun paired() = core.store.putHost(Host("pc-b", "Desk", "win", "10.0.0.9", 47800, "ab:cd", "tok", 1L))

    @Test fun computerNeedingWifiGetsARefusalOrThePhonesGroup() {
        // ble = true puts the session on Bluetooth, where a need for Wi-Fi applies.
        val link = TestLink(core, ble = true)
        // Without Wi-Fi Direct set up, the phone reports that it cannot host.
        assertEquals(false, link.sent("net.caps").single().getBoolean("host"))
        link.hear("net.caps", "host" to false, "join" to true)
        link.hear("net.need", "why" to "files")
        // With no p2p setup yet, the phone refuses with "can’t host" and a typographic apostrophe.
        assertEquals("can\u2019t host", link.sent("net.join").single().getString("error"))
        // Once this phone can own a group, the same need gets the group's details.
        p2p(owner = true)
        link.hear("net.need", "why" to "files")
        waitFor { link.sent("net.join").size == 2 }
        assertTrue(link.sent("net.join")[1].getString("ssid").startsWith("DIRECT-TD-"))
    }

    /** A file offer held over Bluetooth while the phone asks for the faster network. */
    private fun heldOffer() = TestLink(core.also { p2p(owner = false) }, ble = true).apply {
        hear("net.caps", "host" to true, "join" to true)
        core.send(msg("file.offer", "id" to "f1"))
        waitFor { sent("net.need").isNotEmpty() }
    }

    @Test fun fileWaitsWhileThePhoneJoinsTheComputersNetwork() {
        val link = heldOffer()
        link.hear("net.join", "ssid" to "DIRECT-ab-PC", "pass" to "secret12")
        waitFor { link.sent("net.joined").isNotEmpty() }
        assertTrue(link.sent("net.joined").single().getBoolean("ok"))
        // The offer stays held while the phone is on the computer's network.
        assertEquals(0, link.sent("file.offer").size)
    }

    @Test fun heldFileGoesOutOverBluetoothOnceNothingNeedsTheNetwork() {
        val link = heldOffer()
        // The computer never answers, and the files need outlives its idle limit.
        @Suppress("UNCHECKED_CAST") synchronized(core.net) {
            (Netlink::class.java.getDeclaredField("lastUse").apply { isAccessible = true }.get(core.net) as MutableMap<String, Long>)["files"] = 0L
        }
        waitFor { link.sent("file.offer").isNotEmpty() }
        // The phone gives the network back for the need that went idle.
        assertEquals("files", link.sent("net.release").single().getString("why"))
    }

    @Test fun scannedComputerIsReadAndGreeted() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        paired()
        val dev = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Advertised 128-bit UUIDs are little-endian, so the low 8 bytes come first.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(Ble.SERVICE.leastSignificantBits).putLong(Ble.SERVICE.mostSignificantBits).array()
        // AD structure: length 17 (the type byte plus 16 UUID bytes), then type 7, a complete list
        // of 128-bit service UUIDs; RSSI -50.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(dev, ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid), -50, 0))
        // The Bluetooth tick scans and links to it (Cores other tests left running may scan too).
        val conns = Ble::class.java.getDeclaredField("conns").apply { isAccessible = true }.get(core.ble) as Map<*, *>
        val gatt = { conns[dev.address]?.let { c -> c.javaClass.getDeclaredField("gatt").apply { isAccessible = true }.get(c) } }
        waitFor { gatt() != null }
        val g = shadowOf(gatt() as BluetoothGatt)
        g.addDiscoverableService(BluetoothGattService(Ble.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            // INFO names the paired host; CTRL is where the phone writes its hello.
            addCharacteristic(Chr(Ble.INFO, Chr.PROPERTY_READ, Chr.PERMISSION_READ).apply { value = """{"id":"pc-b","name":"Desk"}""".toByteArray() })
            addCharacteristic(Chr(Ble.CTRL, Chr.PROPERTY_WRITE, Chr.PERMISSION_WRITE))
        })
        // The connection change leads to discovery, the INFO read and the hello write.
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor { g.latestWrittenBytes != null }
        // Nearby lists the device with a "ble:" prefix on its address.
        assertTrue(core.nearby().any { it.name == "Desk" && it.address == "ble:00:11:22:33:44:55" })
        val hello = JSONObject(String(g.latestWrittenBytes))
        assertEquals(listOf("hello", core.store.deviceId), listOf(hello.getString("op"), hello.getString("id")))
        // Once dropped, a pipe asked of it waits on a new link, and a link that drops first gives none.
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // open blocks while it waits, so it runs on its own thread and the test can keep driving
        // the link.
        val port = FutureTask { core.ble.open("pc-b", 10_000) }.also { Thread(it).start() }
        waitFor { gatt() != null }
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // The new link dropped before it connected, so open returns null.
        assertNull(port.get())
    }

    /** The phone's own GATT server, once the Bluetooth tick has started advertising it. */
    private fun phoneServer(): BluetoothGattServer {
        // The server field is set once advertising has started.
        val f = BleServe::class.java.getDeclaredField("server").apply { isAccessible = true }
        waitFor { f.get(core.serve) != null }
        return f.get(core.serve) as BluetoothGattServer
    }

    @Test fun pairedComputerReadsThePhoneAndConnectsThroughItsPipe() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        paired()
        val dev = adapter.getRemoteDevice("00:11:22:33:44:66")
        val srv = phoneServer()
        val svc = srv.getService(BleServe.PHONE_SERVICE)
        shadowOf(srv).gattServerCallback.apply {
            // The computer connects, then reads INFO with request id 1 at offset 0.
            onConnectionStateChange(dev, 0, BluetoothProfile.STATE_CONNECTED)
            onCharacteristicReadRequest(dev, 1, 0, svc.getCharacteristic(Ble.INFO))
        }
        // The phone answers the read with its own device id.
        assertEquals(core.store.deviceId, JSONObject(String(shadowOf(srv).responses.last())).getString("id"))
        for (op in listOf("""{"op":"hello","id":"pc-b","name":"Desk"}""", """{"op":"open"}"""))
            // Hello and open arrive as plain writes that ask for no response.
            shadowOf(srv).notifyOnCharacteristicWriteRequest(dev, 2, svc.getCharacteristic(Ble.CTRL), false, false, 0, op.toByteArray())
        // Joining happens on another thread, so the state is polled.
        waitFor { core.link.state == "connecting" }
        assertEquals("pc-b" to true, core.link.host?.id to core.link.ble)
    }

    @Test fun longHelloComesAsPreparedWritesAndIsTakenWhole() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        // The computer is not paired first: the hello alone must register it.
        val dev = adapter.getRemoteDevice("00:11:22:33:44:77")
        val ctrl = phoneServer().getService(BleServe.PHONE_SERVICE).getCharacteristic(Ble.CTRL)
        val srv = shadowOf(phoneServer())
        srv.gattServerCallback.onConnectionStateChange(dev, 0, BluetoothProfile.STATE_CONNECTED)
        // At the default MTU of 23 a prepared write carries 18 bytes.
        val hello = """{"op":"hello","id":"pc-b","name":"Desk"}""".toByteArray()
        // The 40-byte hello arrives as 18 + 18 + 4 bytes at offsets 0, 18 and 36; each prepared
        // write is answered.
        for (o in hello.indices step 18)
            srv.notifyOnCharacteristicWriteRequest(dev, 2, ctrl, true, true, o, hello.copyOfRange(o, minOf(o + 18, hello.size)))
        // Responses are counted before execute, to show that execute adds exactly one.
        val answered = srv.responses.size
        srv.gattServerCallback.onExecuteWrite(dev, 3, true)
        // The pieces are joined at execute and parsed as one hello naming Desk.
        assertEquals("Desk" to answered + 1, core.serve.get("pc-b")?.name to srv.responses.size)
    }
}
